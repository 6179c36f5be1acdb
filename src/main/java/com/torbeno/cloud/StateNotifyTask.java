/*
 * Delivers one deferred state notification for a NativeBusinessOwner, chosen by kind. Kind 0 sends
 * a login state only if the owner is still on the same generation and holds no session token. That
 * check and the send happen under the owner's lock, so a newer generation or a token set since
 * scheduling suppresses the prompt. Kind 1 and every other kind pass the scope id to each live
 * sink.
 */
package com.torbeno.cloud;

public final class StateNotifyTask implements Runnable {
    public final int kind;                 // 0 = login prompt for an empty session, 1 = scope advanced, other = session invalidated
    public final NativeBusinessOwner owner;
    public final long scopeId;
    public StateNotifyTask(NativeBusinessOwner owner, long scopeId, int kind) {
        this.kind = kind; this.owner = owner; this.scopeId = scopeId;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: {
                NativeBusinessOwner owner = this.owner;
                long scopeId = this.scopeId;
                synchronized (owner.lock) {
                    if (owner.generationId != scopeId || !owner.sessionToken.isEmpty()) return;
                    owner.sendState("login", "");
                }
                break;
            }
            case 1:
                // No owner lock is taken here around the sink calls, unlike the login case.
                for (NativeStateSink s : owner.liveStateSinks()) s.scopeAdvanced(scopeId);
                break;
            default:
                for (NativeStateSink s : owner.liveStateSinks()) s.sessionInvalidated(scopeId);
                break;
        }
	    }
}
