/*
 * One outstanding request: the token and id it can be matched by, the attempt to complete, and a
 * completed flag that ActivityRequestTracker flips under its lock.
 */
package com.torbeno.cloud;

public final class PendingRequest {
    public final long token;
    public final int id;
    public final ConnectionAttempt attempt;
    public boolean completed;

    public PendingRequest(long token, int id, ConnectionAttempt attempt) {
        this.token = token;
        this.id = id;
        this.attempt = attempt;
    }
}
