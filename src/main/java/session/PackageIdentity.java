package session;

/** A snapshot of the client's state version and its session fields, taken together. */
public final class PackageIdentity {
    public final long version;
    public final Object sessionToken;
    public final Object connectionMode;
    public final Object selectedGrantId;

    public PackageIdentity(long version, Object sessionToken, Object connectionMode, Object selectedGrantId) {
        this.version = version;
        this.sessionToken = sessionToken;
        this.connectionMode = connectionMode;
        this.selectedGrantId = selectedGrantId;
    }
}
