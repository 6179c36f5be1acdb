/*
 * Four final fields set once in the constructor, so the version and the three session strings
 * cannot drift apart afterwards. Nothing here checks them for null.
 */
package session;

/** A snapshot of the client's state version and its session fields, taken together. */
public final class SessionSnapshot {
    public final long version;
    public final String sessionToken;
    public final String connectionMode;
    public final String selectedGrantId;

    public SessionSnapshot(long version, String sessionToken, String connectionMode, String selectedGrantId) {
        this.version = version;
        this.sessionToken = sessionToken;
        this.connectionMode = connectionMode;
        this.selectedGrantId = selectedGrantId;
    }
}
