/*
 * Runs DaguoVpnService against a scripted core, a recorded TUN device and a local cloud server. It
 * checks the status broadcasts, the UI snapshot and the results of live updates. setUp logs in
 * once per class and caches the account with its config. Before each test it resets the shadows
 * and records how many status broadcasts already exist, so statuses() reports only this test's.
 * connectIntent builds the same intent ConnectPlanner gives MainActivity; await pumps the main
 * looper until a status shows up. Each test ends with the tunnel stopped, and the static current
 * field and the snapshot show the result.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.torbeno.cloud.stubs.ShadowTunVpnService;
import com.torbeno.cloud.stubs.ShadowVpnServiceBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import stubserver.CloudServer;

/**
 * DaguoVpnService under Robolectric with the stand-in core (stubs/native), TUN device
 * (stubs/android) and cloud server (stubs/server). Conscrypt off: the JDK TLS stack talks to the
 * stand-in server.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowTunVpnService.class})
public class DaguoVpnServiceTest {
    private static final String STATUS_ACTION = "com.torbeno.cloud.VPN_STATUS";
    // Static, so the login and config fetch happen only for the first test in the class; later
    // tests reuse the token and account.
    private static String token;
    private static JSONObject account;

    private Application app;
    private SharedPreferences prefs;
    // Index into the app-wide broadcast list; statuses() skips everything before it.
    private int seen;

    @Before
    public void setUp() throws Exception {
        // Started before every test, so the server is up even when another test class ran first.
        CloudServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE);
        // Turns rule updates off and clears any country preference an earlier test left, so
        // connectIntent("") starts from the account's default line.
        prefs.edit().putBoolean("autoUpdateRules", false).remove(ConnectPlanner.PREF_COUNTRY_PREFERENCE).commit();
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the service may build its interface.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnServiceBuilder.reset();
        ShadowTunVpnService.reset();
        if (account == null) {
            ApiClient api = new ApiClient(app);
            token = api.loginOrRegister("demo@torbeno.test", "demo-pass-1", "", "", "", "").getString("sessionToken");
            // Account with its config placed under "connection", the shape ConnectPlanner reads.
            account = api.me(token).put("connection", api.config(token));
        }
        // Broadcasts from setUp and earlier tests stay recorded; this mark hides them.
        seen = statusIntents().size();
    }

    /** The connect intent MainActivity sends for the account's line, in a country when one is given. */
    private Intent connectIntent(String country) throws Exception {
        // Stored with commit, and still in place when the next connectIntent call overwrites it.
        prefs.edit().putString(ConnectPlanner.PREF_COUNTRY_PREFERENCE, country).commit();
        // Works on a copy, so the planner can never change the cached static account.
        ConnectPlanner planner = new ConnectPlanner(prefs, new JSONObject(account.toString()));
        planner.selectDefaultLine();
        Intent intent = new Intent(app, DaguoVpnService.class);
        assertTrue(planner.putConnectExtras(intent));
        return intent;
    }

    private static String line(String id, String uri) {
        // A single-line profile in the planner's format, with the same id as candidate and egress.
        return "#zebralink-candidate=" + id + "\n#zebralink-egress=" + id + "\n" + uri;
    }

    private List<Intent> statusIntents() {
        List<Intent> result = new ArrayList<>();
        // Robolectric records every broadcast sent by the application; nothing here clears that
        // list.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (STATUS_ACTION.equals(intent.getAction())) result.add(intent);
        }
        return result;
    }

    /** The statuses broadcast since the test started (or since the last mark). */
    private List<String> statuses() {
        List<String> result = new ArrayList<>();
        List<Intent> all = statusIntents();
        // For example, with seen = 3 and five status intents, only the fourth and fifth are
        // returned.
        for (Intent intent : all.subList(seen, all.size())) result.add(intent.getStringExtra("status"));
        return result;
    }

    private Intent lastStatus() {
        List<Intent> all = statusIntents();
        // Ignores the seen mark, so it can return a status sent before the current test; it throws
        // if no status was ever sent.
        return all.get(all.size() - 1);
    }

    // Polls every 20 ms, idling the main looper each time so posted work and broadcasts run; on
    // timeout it fails and lists the statuses seen.
    private void await(String status, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!statuses().contains(status)) {
            if (System.currentTimeMillis() > deadline) fail("no " + status + " in " + statuses());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Waits up to 30 s for each live thread with this name; it returns at once if none is running.
    private static void joinThreads(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) thread.join(30_000);
        }
    }

    /** A loopback endpoint whose accept queue is full, so a connect to it hangs. */
    private static ServerSocket hangingEndpoint(List<Socket> fillers) throws Exception {
        // Backlog 1, and accept is never called, so the queue fills after one or two connects.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = new ServerSocket(0, 1, loopback);
        // Four attempts with a 300 ms timeout each; those that connect are kept open by the
        // caller, and those that time out are closed.
        for (int i = 0; i < 4; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(loopback, server.getLocalPort()), 300);
                fillers.add(socket);
            } catch (Exception full) {
                socket.close();
            }
        }
        return server;
    }

    private DaguoVpnService connect(Intent intent) throws Exception {
        // setupService creates the service and runs onCreate; onStartCommand then gets start id 1.
        DaguoVpnService service = Robolectric.setupService(DaguoVpnService.class);
        service.onStartCommand(intent, 0, 1);
        await("connected", 30_000);
        return service;
    }

    @Test
    public void connectsReportsItsLineSwitchesRouteUpdatesInPlaceAndStops() throws Exception {
        DaguoVpnService service = connect(connectIntent(""));
        // A clean connect broadcasts exactly these three statuses, in this order.
        assertEquals(Arrays.asList("starting", "verifying", "connected"), statuses());
        JSONObject core = service.runtime.status();
        Intent connected = lastStatus();
        // The connected broadcast must name the candidate and exit country the core itself
        // reports.
        assertEquals(core.getString("candidateId"), connected.getStringExtra("activeCandidateId"));
        assertEquals(core.getString("exitCountryCode"), connected.getStringExtra("exitCountryCode"));
        VpnUiSnapshot snapshot = DaguoVpnService.uiSnapshot();
        assertEquals("connected", snapshot.status);
        assertEquals(core.getString("exitCountryCode"), snapshot.countryCode);
        // connectedSinceMs never precedes startedAtMs, and a zero start time would show the
        // snapshot was never filled.
        assertTrue(snapshot.connectedSinceMs >= snapshot.startedAtMs && snapshot.startedAtMs > 0);
        // One TUN interface was established, and the core protected at least one outbound socket
        // from the tunnel.
        assertEquals(1, ShadowVpnServiceBuilder.devices().size());
        assertTrue(ShadowTunVpnService.protectedSockets().size() > 0);

        // Static and applied to the running service; the core's status must show the new mode.
        DaguoVpnService.applyRouteMode("global");
        assertEquals("global", service.runtime.status().getString("routeMode"));

        // UPDATED: the running core moves to the chosen country; the service and page follow.
        assertEquals(DaguoVpnService.ConnectionUpdateOutcome.UPDATED,
                DaguoVpnService.applyConnectionUpdate(connectIntent("SG"), 10_000));
        // The update also keeps the route mode set before it (checked below) and broadcasts
        // egress_changed.
        assertEquals("SG", service.runtime.status().getString("exitCountryCode"));
        assertEquals("SG", service.expectedCountry);
        assertEquals("egress_changed", lastStatus().getStringExtra("status"));
        assertEquals("SG", DaguoVpnService.uiSnapshot().countryCode);
        assertEquals("global", service.runtime.status().getString("routeMode"));

        // NOT_APPLIED: the core finds no line for the new direction and keeps the old one.
        Intent nowhere = connectIntent("SG").putExtra("directionLineIds", "[\"zz-99\"]");
        // The unknown direction id leaves the core and the service's expected country on SG.
        assertEquals(DaguoVpnService.ConnectionUpdateOutcome.NOT_APPLIED,
                DaguoVpnService.applyConnectionUpdate(nowhere, 10_000));
        assertEquals("SG", service.expectedCountry);

        // KEPT_OLD_POOLS: the new line does not answer within the budget; the watchdog cancels it.
        List<Socket> fillers = new ArrayList<>();
        // try-with-resources closes the hanging server; the finally block closes the filler
        // sockets.
        try (ServerSocket hanging = hangingEndpoint(fillers)) {
            // A single line whose dial hangs on the full accept queue.
            Intent slow = new Intent().putExtra("connectUri",
                    line("hang-1", "vless://u@127.0.0.1:" + hanging.getLocalPort() + "?security=tls#DE-Hang"));
            long started = System.currentTimeMillis();
            // With a 500 ms budget, the outcome must arrive well under 4 s and the exit must stay
            // SG.
            assertEquals(DaguoVpnService.ConnectionUpdateOutcome.KEPT_OLD_POOLS,
                    DaguoVpnService.applyConnectionUpdate(slow, 500));
            assertTrue(System.currentTimeMillis() - started < 4_000);
            assertEquals("SG", service.runtime.status().getString("exitCountryCode"));

            // SUPERSEDED: a stop lands while the update waits.
            AtomicReference<DaguoVpnService.ConnectionUpdateOutcome> outcome = new AtomicReference<>();
            // Runs in its own thread with a 2_000 ms budget, so the stop can land while the update
            // still waits.
            Thread update = new Thread(() -> outcome.set(DaguoVpnService.applyConnectionUpdate(slow, 2_000)));
            update.start();
            // Gives the update thread time to start waiting before the stop.
            Thread.sleep(300);
            DaguoVpnService.stopActiveTunnel();
            update.join(10_000);
            assertEquals(DaguoVpnService.ConnectionUpdateOutcome.SUPERSEDED, outcome.get());
        } finally {
            for (Socket socket : fillers) socket.close();
        }
        // After the stop, the service's runtime and the static current are both null.
        assertEquals("stopped", lastStatus().getStringExtra("status"));
        assertNull(service.runtime);
        assertNull(DaguoVpnService.current);
        // With no tunnel, an update reports NO_LIVE_TUNNEL instead of throwing, while
        // applyRouteMode throws IllegalStateException.
        assertEquals(DaguoVpnService.ConnectionUpdateOutcome.NO_LIVE_TUNNEL,
                DaguoVpnService.applyConnectionUpdate(connectIntent(""), 1_000));
        try {
            DaguoVpnService.applyRouteMode("rule");
            fail("route mode applied without a tunnel");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aFailedConnectLeavesTheFailureAsTheLastStatus() throws Exception {
        DaguoVpnService service = Robolectric.setupService(DaguoVpnService.class);
        // The profile's only line has an ftp URI, and no connected status follows.
        service.onStartCommand(new Intent().putExtra("connectUri", line("x-1", "ftp://127.0.0.1:21")), 0, 1);
        await("failed", 15_000);
        // No verifying step; failed comes after stopped, so it stays the last status.
        assertEquals(Arrays.asList("starting", "stopped", "failed"), statuses());
        assertEquals("所选线路暂时都连不上，请稍后重试或更换其他地区", lastStatus().getStringExtra("error"));
        assertEquals("failed", DaguoVpnService.uiSnapshot().status);
    }

    @Test
    public void aDirectionNoLineServesFallsBackToTheWholePool() throws Exception {
        // The direction names a line that does not exist, and the expected country is DE.
        Intent intent = connectIntent("JP")
                .putExtra("directionLineIds", "[\"zz-99\"]").putExtra("expectedCountryCode", "DE");
        DaguoVpnService service = connect(intent);
        // direction_fallback comes between starting and verifying; afterwards the direction list
        // and expected country are cleared.
        assertEquals(Arrays.asList("starting", "direction_fallback", "verifying", "connected"), statuses());
        assertTrue(service.directionLineIds.isEmpty());
        assertEquals("", service.expectedCountry);
        DaguoVpnService.stopActiveTunnel();
    }

    @Test
    public void aConnectStoppedMidwayDropsItsResult() throws Exception {
        DaguoVpnService service = Robolectric.setupService(DaguoVpnService.class);
        // The stop comes immediately after the start, before the connect can finish.
        service.onStartCommand(connectIntent(""), 0, 1);
        DaguoVpnService.stopActiveTunnel();
        // Waits for the core thread, so any late result would already have been broadcast before
        // the asserts.
        joinThreads("daguo-zebracore");
        assertEquals(Arrays.asList("starting", "stopped"), statuses());
        assertNull(service.runtime);
        assertEquals("stopped", DaguoVpnService.uiSnapshot().status);
    }

    @Test
    public void theHealthWatchStopsAFailedCoreAndReportsWhy() throws Exception {
        DaguoVpnService service = connect(connectIntent(""));
        ZebraCoreRuntime runtime = service.runtime;
        // Closing the peer end of the recorded TUN device makes the core's data plane fail.
        ShadowVpnServiceBuilder.devices().get(0).peer.close();
        long deadline = System.currentTimeMillis() + 5_000;
        // Polls every 1 ms for up to 5 s until the core reports phase failed.
        while (!"failed".equals(runtime.status().optString("phase"))) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(1);
        }
        // A core whose data plane failed cannot take an update: the tunnel must be restarted.
        assertEquals(DaguoVpnService.ConnectionUpdateOutcome.RESTART_REQUIRED,
                DaguoVpnService.applyConnectionUpdate(connectIntent("JP"), 5_000));
        // The health watch then stops the service: stopped and failed follow connected, carrying
        // the error text and switchReason runtime_failed.
        await("failed", 10_000);
        assertEquals(Arrays.asList("starting", "verifying", "connected", "stopped", "failed"), statuses());
        assertEquals("TUN device closed", lastStatus().getStringExtra("error"));
        assertEquals("runtime_failed", lastStatus().getStringExtra("switchReason"));
        assertNull(service.runtime);
    }

    @Test
    public void bootConnectConnectsWithTheSavedSessionAndNoticesAMissingOne() throws Exception {
        Intent boot = new Intent("com.torbeno.cloud.BOOT_CONNECT");
        // No stored session, so the boot connect cannot log in.
        SessionTokenStore.clearSession(prefs);
        DaguoVpnService service = Robolectric.setupService(DaguoVpnService.class);
        service.onStartCommand(boot, 0, 1);
        await("failed", 10_000);
        // No starting status: it fails at once and posts notification 1003 with the login message.
        assertEquals(Arrays.asList("stopped", "failed"), statuses());
        assertEquals(BootConnect.MESSAGE_LOGIN, lastStatus().getStringExtra("error"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1003));

        // The device is online: its active network offers internet access.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Giving the active network the internet capability makes it count as online for the
        // second boot connect.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Moves the mark, so the second boot connect's statuses are read on their own.
        seen = statusIntents().size();
        SessionTokenStore.storeSessionToken(prefs, token);
        service = Robolectric.setupService(DaguoVpnService.class);
        service.onStartCommand(boot, 0, 1);
        await("connected", 30_000);
        assertEquals(Arrays.asList("starting", "verifying", "connected"), statuses());
        DaguoVpnService.stopActiveTunnel();
    }
}
