/*
 * Static broadcast helpers: one enables identity sharing on a BroadcastOptions and returns it, and
 * the other sends an intent with an options bundle and no required permission.
 */
package app.analytics;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BroadcastHelper {
  public static BroadcastOptions withShareIdentity(BroadcastOptions broadcastOptions) {
    return broadcastOptions.setShareIdentityEnabled(true);
  }

  public static void sendBroadcastWithOptions(Context context, Intent intent, Bundle bundle) {
    context.sendBroadcast(intent, null, bundle);
  }
}
