/*
 * Adapts the owner service to ZebraCore's socket protector: protectSocket passes the descriptor to
 * the service's protect and returns its result. It requires the context to be a DaguoVpnService,
 * or the cast throws.
 */
package com.torbeno.cloud;

import android.content.Context;

public final class SocketProtectorAdapter implements ZebraCoreRuntime.SocketProtector, TunnelTargetHook, SocketProtectorHook, SocketFactoryHook {
    public final Context context;
    public SocketProtectorAdapter(Context context) { this.context = context; }
    @Override public boolean protectSocket(int fd) { return ((DaguoVpnService) context).protect(fd); }
}
