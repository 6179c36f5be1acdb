/*
 * Flattens a set of library versions into one "name/version" string kept alongside the owning
 * handler; entry order follows the set's iterator.
 */
package app.metadata;

import java.util.Iterator;
import java.util.Set;

public final class LibraryVersions {
  public final String versionsString;
  public final PluginHandler owner;

  public LibraryVersions(Set<LibraryVersion> infos, PluginHandler owner) {
    this.versionsString = joinVersions(infos);
    this.owner = owner;
  }

  public static String joinVersions(Set<LibraryVersion> infos) {
    StringBuilder builder = new StringBuilder();
	for (Iterator<LibraryVersion> iterator = infos.iterator(); iterator.hasNext();) {
      LibraryVersion info = iterator.next();
      builder.append(info.libraryName);
      builder.append('/');
      builder.append(info.version);
      // Spaces go only between entries: a/1 and b/2 give "a/1 b/2", and an empty set gives an
      // empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }
}
