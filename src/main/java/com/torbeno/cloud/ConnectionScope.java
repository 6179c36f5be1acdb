/*
 * Immutable pair of a candidate id and a country code, set once at construction.
 */
package com.torbeno.cloud;

/** The line a started core runs on and the exit country its egress was verified in. */
final class ConnectionScope {
    final String candidateId;
    final String countryCode;

    ConnectionScope(String candidateId, String countryCode) {
        this.candidateId = candidateId;
        this.countryCode = countryCode;
    }
}
