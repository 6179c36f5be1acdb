/*
 * Turns a JSON reply into ok, reason, candidate id and country code, never with an exception. A
 * success carries an empty reason, and a failure carries empty ids.
 */
package com.torbeno.cloud;

import org.json.JSONObject;

/**
 * The ZebraCore answer to an in-place connection update: the line now in use, or the error code
 * (reason) of an update that was not applied.
 */
final class ConnectCandidateResult {
    final boolean ok;
    final String reason;
    final String candidateId;
    final String countryCode;

    private ConnectCandidateResult(boolean ok, String reason, String candidateId, String countryCode) {
        this.ok = ok;
        this.reason = reason;
        this.candidateId = candidateId;
        this.countryCode = countryCode;
    }

    static ConnectCandidateResult failureResult(String reason) {
        // Empty strings rather than null, so callers can read a failure's ids without a null
        // check.
        return new ConnectCandidateResult(false, reason, "", "");
    }

    /**
     * Never throws: a null or unparsable reply is an "invalid_response" failure, and a failure
     * without an error code is "update_failed".
     */
    static ConnectCandidateResult parseResponse(String json) {
        JSONObject response;
        try {
            response = new JSONObject(json == null ? "" : json);
        } catch (Exception e) {
            return failureResult("invalid_response");
        }
        // A missing ok field counts as failure, because optBoolean then returns the given false.
        if (!response.optBoolean("ok", false)) {
            JSONObject error = response.optJSONObject("error");
            // The code is trimmed, so an error whose code is only spaces yields update_failed, as
            // a missing error object does.
            String code = error == null ? "" : error.optString("code", "").trim();
            return failureResult(code.isEmpty() ? "update_failed" : code);
        }
        // Missing candidateId or exitCountryCode become empty strings, so ok can be true with
        // empty ids.
        return new ConnectCandidateResult(true, "",
                response.optString("candidateId", ""), response.optString("exitCountryCode", ""));
    }
}
