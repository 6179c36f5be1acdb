/*
 * Immutable holder of MTU, address, prefix length and DNS servers. The array reference is stored
 * as given, so later changes by the caller show through.
 */
package com.torbeno.cloud;

/** The TUN settings of a ZebraCore connection plan. */
final class TunConfig {
    final int mtu;
    final String address;
    final int prefixLength;
    final String[] dnsServers;

    TunConfig(int mtu, String address, int prefixLength, String[] dnsServers) {
        this.mtu = mtu;
        this.address = address;
        this.prefixLength = prefixLength;
        this.dnsServers = dnsServers;
    }
}
