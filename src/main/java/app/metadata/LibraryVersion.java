/*
 * Holds an optional library name and a required version, comparing, hashing and printing by both.
 */
package app.metadata;

import app.common.TextJoiner;

public final class LibraryVersion {
  public final String libraryName;
  public final String version;

  public LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    // Version must be non-null because equals and hashCode call its methods directly; a null name
    // is allowed.
    if (version == null) {
      throw new NullPointerException("Null version");
    } else {
      this.version = version;
    }
  }

  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else {
      if (obj instanceof LibraryVersion) {
        LibraryVersion libraryVersion = (LibraryVersion)obj;
        if (java.util.Objects.equals(this.libraryName, libraryVersion.libraryName) && this.version.equals(libraryVersion.version)) {
          return true;
        }
      }

      return false;
    }
  }

  public final int hashCode() {
    // A null name hashes as 0, which is XORed with and multiplied by 1000003 before the version
    // hash is XORed in.
    return (java.util.Objects.hashCode(this.libraryName) ^ 1000003) * 1000003 ^ this.version.hashCode();
  }

  public final String toString() {
    StringBuilder builder = new StringBuilder("LibraryVersion{libraryName=");
    builder.append(this.libraryName);
    builder.append(", version=");
    return TextJoiner.finish(builder, this.version, "}");
  }
}
