/*
 * Runs one deferred job chosen by kind. Only kind 4 does anything: it passes first as a Context
 * and second as a File to DaguoRuleSet.updateRulesIfStale. Failures are logged rather than thrown,
 * and DaguoRuleSet.updating is reset to false afterwards.
 */
package app.runtime;

import android.content.Context;
import android.util.Log;

import com.torbeno.cloud.DaguoRuleSet;

import java.io.File;

// Runnable that dispatches on kind to one deferred job. Kind 4: the background rule update for a
// rules directory, started by DaguoVpnService after it took DaguoRuleSet.updating.
public final class DeferredTaskRunner implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredTaskRunner(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        // Any other kind makes run return without work, ignoring first and second.
        switch (kind) {
            case 4:
                updateRulesInBackground();
                break;
            default:
                break;
        }
    }

    private void updateRulesInBackground() {
        try {
            // Wrong payload types throw ClassCastException. That is an Exception, so it is logged
            // below and the flag is still cleared.
            DaguoRuleSet.updateRulesIfStale((Context) first, (File) second);
        } catch (Exception failure) {
            Log.w("DaguoRuleSet", "Background rule update failed", failure);
        } finally {
            // The caller set the flag; this is the only place that clears it after a background
            // update, so a later update is not refused.
            DaguoRuleSet.updating.set(false);
        }
    }
}
