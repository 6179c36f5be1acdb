package com.torbeno.cloud;

/** Connect failure whose message is shown to the user as is and which skips the fallback retry. */
public final class ConnectFailureException extends IllegalStateException {
    /**
     * As an IllegalStateException, it is also caught by handlers for that type.
     */
    public ConnectFailureException(String message) { super(message); }
}
