/*
 * Sink for native notifications: scopeAdvanced defaults to sessionInvalidated, and state events
 * are ignored unless overridden.
 */
package com.torbeno.cloud;

import org.json.JSONObject;

public interface NativeStateSink {
    default void scopeAdvanced(long scope) {
        sessionInvalidated(scope);
    }

    void sessionInvalidated(long scope);

    default void state(String name, JSONObject payload, long generation) {
    }
}
