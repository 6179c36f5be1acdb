/*
 * Marker interface with no methods, implemented by SocketProtectorAdapter.
 */
package com.torbeno.cloud;

public interface TunnelTargetHook {}
