/*
 * Answers BootConnect's questions for one attempt, identified by the generation it was built with.
 * Cancellation is a staleness check on the service. Network readiness comes from
 * ConnectivityManager, account and config fetches go to ApiClient with the given token, and time
 * and waiting use the system clock and Thread.sleep. No state changes after construction, so each
 * answer is computed fresh per call.
 */
package callbacks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.torbeno.cloud.ApiClient;
import com.torbeno.cloud.BootConnect;
import com.torbeno.cloud.DaguoVpnService;

import org.json.JSONObject;

/** BootConnect's environment for one boot connect attempt of the service. */
public final class BootConnectCallback implements BootConnect.Environment {
    public final DaguoVpnService service;
    public final ApiClient api;
    public final int generation;

    public BootConnectCallback(DaguoVpnService service, ApiClient api, int generation) {
        this.service = service;
        this.api = api;
        this.generation = generation;
    }

    /** A stop or a newer attempt cancels this one. */
    @Override public boolean cancelled() {
        return service.isStale(generation);
    }

    /** The active network offers internet access. */
    @Override public boolean networkReady() {
        // A missing manager, active network or capability set each gives false rather than
        // throwing.
        ConnectivityManager manager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override public JSONObject me(String token) throws Exception {
        return api.me(token);
    }

    @Override public JSONObject config(String token) throws Exception {
        return api.config(token);
    }

    @Override public void sleep(long millis) throws InterruptedException {
        // InterruptedException propagates, so an interrupt ends the wait early and reaches the
        // caller.
        Thread.sleep(millis);
    }

    @Override public long nowMs() {
        // Wall-clock time, so it can jump when the device clock is changed.
        return System.currentTimeMillis();
    }
}
