/*
 * Detects changes of network identity: identity builds a string from a network handle and its
 * addresses, and observe compares it with the last one and counts differences. The first non-empty
 * identity is only recorded and never counted. Both instance methods are synchronized, so they
 * share known and reports across threads.
 */
package com.torbeno.cloud;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.TreeSet;

final class NetworkChangeTracker {
  private String known;
  private long reports;

  synchronized boolean observe(String identity) {
    if (identity == null || identity.isEmpty()) return false;
    if (known == null) {
      known = identity;
      return false;
    }
    if (known.equals(identity)) return false;
    known = identity;
    reports++;
    return true;
  }

  synchronized long reports() {
    return reports;
  }

  static String identity(long networkHandle, List<InetAddress> addresses) {
    TreeSet<String> ipv4 = new TreeSet<>();
    TreeSet<String> ipv6Prefix = new TreeSet<>();
    for (InetAddress address : addresses) {
      if (address instanceof Inet4Address) {
        ipv4.add(address.getHostAddress());
      } else if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
        byte[] bytes = address.getAddress();
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < 8; i++) {
          prefix.append(String.format("%02x", bytes[i] & 0xff));
        }
        ipv6Prefix.add(prefix + "/64");
      }
    }
    TreeSet<String> useful = ipv4.isEmpty() ? ipv6Prefix : ipv4;
    return networkHandle + "|" + String.join(",", useful);
  }
}
