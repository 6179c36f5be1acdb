/*
 * Runnable whose run casts payload to HttpURLConnection and disconnects it. run ignores kind, so
 * every instance behaves alike, and a non-connection payload throws ClassCastException.
 */
package com.torbeno.cloud;

import java.net.HttpURLConnection;

/**
 * Disconnects the HttpURLConnection payload, as a hard deadline for a request.
 */
public final class DisconnectTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DisconnectTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        ((HttpURLConnection) payload).disconnect();
    }
}
