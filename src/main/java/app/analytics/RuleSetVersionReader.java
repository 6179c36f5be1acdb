/*
 * Reads the version string from the bundled rule manifest and caches it in the shared static
 * activeHash, which later calls return without opening assets again.
 */
package app.analytics;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

public final class RuleSetVersionReader {
  public final Context context;

  /**
   * Mode 1 keeps the given context as it is; any other mode requires a non-null context and stores
   * its application context.
   */
  public RuleSetVersionReader(Context context, int mode) {
    switch (mode) {
      case 1:
        this.context = context;
        return;
      default:
        Objects.requireNonNull(context);
        Context applicationContext = context.getApplicationContext();
        Objects.requireNonNull(applicationContext);
        this.context = applicationContext;
        return;
    }
  }

  public String readVersion() {
    String hash = com.torbeno.cloud.DaguoRuleSet.activeHash;
    if (hash != null) {
      return hash;
    }
    // Stays empty unless parsing succeeds and is cached either way, so after a failed read every
    // later call returns "" without retrying.
    String value = "";
    try {
      InputStream stream = context.getAssets().open("rules/manifest.json");
      try {
        // A missing version key gives "", and surrounding whitespace is trimmed.
        value =
                new JSONObject(
                        new String(
                                com.torbeno.cloud.DaguoRuleSet.readStream(stream),
                                StandardCharsets.UTF_8))
                        .optString("version", "")
                        .trim();
      } catch (Throwable error) {
        // Closes the stream on failure too, keeping any close error as suppressed on the original
        // error.
        try {
          stream.close();
        } catch (Throwable closeError) {
          error.addSuppressed(closeError);
        }
        throw error;
      }
      stream.close();
    } catch (Exception e) {
      Log.w(
              "AppRuleSet",
              "Unable to read bundled rule manifest version",
              e);
    }
    com.torbeno.cloud.DaguoRuleSet.activeHash = value;
    return value;
  }
}
