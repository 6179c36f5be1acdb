/*
 * Immutable holder that keeps a request sequencer, a shared atomic counter, a sequence id and a
 * callback together in final fields set once by the constructor; it has no behavior of its own.
 */
package com.torbeno.cloud;

import java.util.concurrent.atomic.AtomicInteger;

import app.keyboard.MultiAdapter;

public final class ConnectionAttempt {
    public final RequestSequencer owner;
    public final AtomicInteger counter;
    public final int sequenceId;
    public final MultiAdapter callback;

    public ConnectionAttempt(RequestSequencer sequencer, AtomicInteger requested,
                             int sequenceId, ActivityRequestTracker tracker, MultiAdapter callback) {
        this.owner = sequencer;
        this.counter = requested;
        this.sequenceId = sequenceId;
        this.callback = callback;
    }
}
