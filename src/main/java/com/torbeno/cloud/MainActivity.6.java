package com.torbeno.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final class RegionSelection {
        final String country;
        final String lineId;
        final String lineSource;
        final String selectedLineId;
        final boolean autoSelectFastestLine;

        RegionSelection(String country, String lineId, String lineSource, String selectedLineId,
                boolean autoSelectFastestLine) {
            this.country = country;
            this.lineId = lineId;
            this.lineSource = lineSource;
            this.selectedLineId = selectedLineId;
            this.autoSelectFastestLine = autoSelectFastestLine;
        }
    }

    private SharedPreferences preferences;
    private WebSystemBars webSystemBars;
    private WebView webView;
    private volatile boolean webReady = false;
    // Prevent a delayed state from an older page from running after a full navigation.
    private volatile int pageGeneration = 0;

    private ApiClient api;

    private volatile JSONObject appState;
    private final Object appStateLock = new Object();
    private final AtomicInteger accountRefreshSequence = new AtomicInteger();
    private int lastAppliedAccountRefresh = 0;
    private volatile String sessionToken = "";
    private String currentUriProfile = "";
    private String selectedLineId = "";
    private String verifiedExitCountryCode = "";
    private boolean connected = false;
    private boolean vpnStarting = false;
    private final AtomicInteger connectIntent = new AtomicInteger();
    private int pendingSwitchRestartIntent = 0;
    private boolean waitingForVpnPermission = false;
    private boolean autoSelectFastestLine = false;
    private long connectedSinceMs = 0L;
    private String realtimeSpeed = "--";
    private String realtimeDownloadSpeed = "0 B/s";
    private String realtimeUploadSpeed = "0 B/s";
    private String connectedDuration = "00:00:00";
    private String sessionUsed = "0 B";
    private String monthlyUsed = "--";
    private String remainingTraffic = "--";
    private boolean usageReliable = false;
    private String usageUpdatedAt = "";
    private String usageResetText = "--";
    private String usageResetAt = "";
    private JSONObject latestUsagePayload = null;
    /**
     * Builds a fresh planner on every call, copying in the current selection. Only
     * selectDefaultLine copies changes back, and only these three fields.
     */
    private ConnectPlanner planner() {
        ConnectPlanner candidate = new ConnectPlanner(preferences, appState);
        candidate.selectedLineId = selectedLineId;
        candidate.autoSelectFastestLine = autoSelectFastestLine;
        candidate.currentUriProfile = currentUriProfile;
        return candidate;
    }

    public void selectDefaultLine() {
        ConnectPlanner planner = planner();
        planner.selectDefaultLine();
        selectedLineId = planner.selectedLineId;
        autoSelectFastestLine = planner.autoSelectFastestLine;
        currentUriProfile = planner.currentUriProfile;
    }
    private boolean accessEnabled() { return planner().accessEnabled(); }
    private String accessDisabledReason() { return planner().accessDisabledReason(); }
    private String currentRouteMode() { return planner().currentRouteMode(); }
    private String currentCountryPreference() { return planner().currentCountryPreference(); }
    private boolean lineMatchesCountry(JSONObject line, String country) {
        return planner().lineMatchesCountry(line, country);
    }
    private String lineCountryCode(JSONObject line) { return planner().lineCountryCode(line); }
    private JSONArray lines() { return planner().lines(); }
    private static String normalizeCountryCode(String country) {
        return ConnectPlanner.normalizeCountryCode(country);
    }
    private static String normalizeRouteMode(String route) {
        return ConnectPlanner.normalizeRouteMode(route);
    }

    /**
     * Below API 33 notifications need no runtime permission, so nothing is asked.
     */
    private void requestNotificationPermissionForBootConnect() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        runOnUiThread(() -> {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1441);
                }
            } catch (RuntimeException exc) {
                Log.w("DaguoMain", "Unable to request notification permission", exc);
            }
        });
    }

    private void enforceAccessState() {
        if (!accessEnabled() && (connected || vpnStarting)) {
            disconnectForAccess(accessDisabledReason());
        }
    }

    /**
     * Stops the timeout and marks the state as disconnected before stopping the service, so the
     * state sent afterwards already shows disconnected.
     */
    private void disconnectForAccess(String reason) {
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = false;
        stopVpnService();
        sendState("app", reason);
    }

    /**
     * A null or empty id never matches, even if a line has an empty id.
     */
    private boolean hasLine(JSONArray items, String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * VpnService.prepare returns null when permission is already held. The 300 ms delay lets the
     * system bars show before the dialog opens.
     */
    public void requestVpnPermission() {
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            waitingForVpnPermission = true;
            showSystemChromeForVpnDialog();
            sendState("app", "请在系统弹窗中点击允许");
            connectionHandler.postDelayed(() -> startActivityForResult(permission, 1001), 300);
        } else {
            startVpnService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Immersive chrome is restored whatever the dialog result was.
        if (requestCode == 1001) {
            waitingForVpnPermission = false;
            applyImmersiveChrome();
        }
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Log.i("DaguoMain", "VPN permission granted");
            startVpnService();
        } else if (requestCode == 1001) {
            Log.w("DaguoMain", "VPN permission denied result=" + resultCode);
            cancelConnectionTimeout();
            setVpnStarting(false);
            connected = false;
            sendState("app", "VPN 权限未授权");
        }
    }

    private void startVpnService() {
        if (!accessEnabled()) {
            String reason = accessDisabledReason();
            disconnectForAccess(reason);
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, DaguoVpnService.class);
        if (!planner().putConnectExtras(intent)) {
            cancelConnectionTimeout();
            setVpnStarting(false);
            connected = false;
            sendState("app", "当前线路没有可用连接配置");
            Toast.makeText(this, "当前线路没有可用连接配置", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The timeout is armed before the service start. Every failure path below cancels it.
            scheduleConnectionTimeout();
            setVpnStarting(true);
            startForegroundService(intent);
            sendState("app", "");
        } catch (Exception exc) {
            cancelConnectionTimeout();
            setVpnStarting(false);
            connected = false;
            sendState("app", exc.getMessage() == null ? "启动 VPN 失败" : exc.getMessage());
        }
    }

    /**
     * Bumping connectIntent and clearing the pending switch cancels any delayed restart still
     * queued.
     */
    public void stopVpnService() {
        connectIntent.incrementAndGet();
        pendingSwitchRestartIntent = 0;
        DaguoVpnService.stopActiveTunnel();
        stopService(new Intent(this, DaguoVpnService.class));
        stopRealtimeUpdates();
    }

    private void applyRouteModeSelector(String routeMode) throws Exception {
        DaguoVpnService.applyRouteMode(routeMode);
        Log.i("DaguoMain", "Rust route mode applied without restarting VPN: " + routeMode);
    }

    /**
     * Restarts the tunnel so a new country or line takes effect. Each call gets a fresh intent
     * number. A stop or a newer connect bumps connectIntent, and that cancels this restart before
     * it fires.
     */
    private void restartVpnServiceForCountryPreference() {
        cancelConnectionTimeout();
        stopVpnService();
        // stopVpnService already bumped connectIntent. Incrementing again gives this restart its
        // own number, distinct from the stop.
        int restartIntent = connectIntent.incrementAndGet();
        pendingSwitchRestartIntent = restartIntent;
        connected = false;
        setVpnStarting(true);
        sendState("app", "正在切换国家和地区...");
        // The 700 ms delay gives the stopped service time to wind down before it is started again.
        connectionHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Clear the pending marker only if it is still ours, so a newer restart's marker
                // survives.
                if (pendingSwitchRestartIntent == restartIntent) {
                    pendingSwitchRestartIntent = 0;
                }
                if (connectIntent.get() != restartIntent) {
                    return;
                }
                startVpnService();
            }
        }, 700);
    }

    /**
     * Tries to change the running tunnel in place, keeping 3 s in hand before the given deadline.
     * Without connect extras for the current line it reports NOT_APPLIED and leaves the tunnel
     * alone.
     */
    private DaguoVpnService.ConnectionUpdateOutcome updateActiveTunnel(long deadlineMs) {
        Intent updateIntent = new Intent();
        DaguoVpnService.ConnectionUpdateOutcome outcome = planner().putConnectExtras(updateIntent)
                ? DaguoVpnService.applyConnectionUpdate(updateIntent, deadlineMs - 3_000L)
                : DaguoVpnService.ConnectionUpdateOutcome.NOT_APPLIED;
        Log.i("DaguoMain", "in-place connection update: " + outcome);
        return outcome;
    }

    private void applyAiEgressToActiveTunnel(JSONObject output, int generation, long startedAt) throws Exception {
        DaguoVpnService.ConnectionUpdateOutcome outcome = updateActiveTunnel(startedAt);
        switch (outcome) {
            case UPDATED:
                output.put("message", "AI 线路已更新");
                break;
            case SUPERSEDED:
                output.put("message", "AI 线路偏好已保存");
                break;
            case RESTART_REQUIRED:
                boolean started = restartVpnIfStillCurrent(generation);
                output.put("message", started ? "AI 线路偏好已保存，正在应用" : "AI 线路偏好已保存，下次连接生效");
                break;
            case NO_LIVE_TUNNEL:
                output.put("message", connected || vpnStarting ? "AI 线路偏好已保存" : "AI 线路偏好已保存，下次连接生效");
                break;
            case KEPT_OLD_POOLS:
                output.put("ok", false);
                output.put("message", "AI 线路已保存，但新线路暂时连不上，当前仍在用原线路");
                break;
            case NOT_APPLIED:
            default:
                output.put("ok", false);
                output.put("message", "AI 线路已保存，但新线路配置未能生效，当前仍在用原线路");
                break;
        }
    }

    /**
     * Only NOT_APPLIED and KEPT_OLD_POOLS roll the selection back and mark the output as failed.
     * SUPERSEDED and NO_LIVE_TUNNEL keep the new selection and leave the output untouched.
     */
    private void applyCountryToActiveTunnel(JSONObject output, RegionSelection previous, int generation, long startedAt) throws Exception {
        String countryCode = currentCountryPreference();
        DaguoVpnService.ConnectionUpdateOutcome outcome = updateActiveTunnel(startedAt);
        switch (outcome) {
            case UPDATED:
                return;
            case RESTART_REQUIRED:
                restartVpnIfStillCurrent(generation);
                return;
            case NOT_APPLIED:
            case KEPT_OLD_POOLS:
                restoreRegionSelection(previous, countryCode);
                output.put("ok", false);
                output.put("message", countryCode.isEmpty()
                        ? "极速模式暂时连不上，仍在使用原来的线路"
                        : "该地区暂时连不上，仍在使用原来的线路");
                break;
        }
    }

    private RegionSelection captureRegionSelection() {
        return new RegionSelection(
                preferences.getString("countryPreference", ""),
                preferences.getString("selectedLineId", ""),
                preferences.getString("selectedLineSource", ""),
                selectedLineId,
                autoSelectFastestLine);
    }

    /**
     * Rolls back only if the preference still equals the country that failed. A newer choice made
     * meanwhile is never overwritten. Empty saved values are removed rather than stored as empty
     * strings.
     */
    private void restoreRegionSelection(RegionSelection previous, String expectedCountryCode) {
        if (!currentCountryPreference().equals(expectedCountryCode)) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (previous.country.isEmpty()) editor.remove("countryPreference");
        else editor.putString("countryPreference", previous.country);
        if (previous.lineId.isEmpty()) editor.remove("selectedLineId");
        else editor.putString("selectedLineId", previous.lineId);
        if (previous.lineSource.isEmpty()) editor.remove("selectedLineSource");
        else editor.putString("selectedLineSource", previous.lineSource);
        editor.apply();
        selectedLineId = previous.selectedLineId;
        autoSelectFastestLine = previous.autoSelectFastestLine;
        selectDefaultLine();
    }

    /**
     * Blocks the calling thread for up to 2 s while the UI thread decides. It returns false if the
     * connect intent moved on, if nothing is connected or starting, or if the wait timed out
     * before the UI thread ran.
     */
    private boolean restartVpnIfStillCurrent(int generation) {
        AtomicBoolean restarted = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                if (connectIntent.get() != generation || (!connected && !vpnStarting)) {
                    return;
                }
                restartVpnServiceForCountryPreference();
                restarted.set(true);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
        return restarted.get();
    }

    public void scheduleConnectionTimeout() {
        // Removing first keeps at most one pending timeout.
        connectionHandler.removeCallbacks(connectionTimeout);
        long timeoutMs = foregroundConnectTimeoutMs(currentSmartPool());
        connectionHandler.postDelayed(connectionTimeout, timeoutMs);
    }

    /**
     * Worst-case foreground wait for a connect attempt. A missing smart pool gives 60_000 ms. If
     * the startup wait and initial deadline come back as 15_000 and 18_000, one candidate can take
     * 15_000 + 18_000 + 8_500 = 41_500 ms. Two candidates plus 10_000 ms gives 93_000 ms. The
     * result is always clamped to 60_000..180_000 ms.
     */
    static long foregroundConnectTimeoutMs(JSONObject smartPool) {
        if (smartPool == null) {
            return 60_000L;
        }
        JSONObject core = smartPool.optJSONObject("zebraCore");
        long startupWaitMs = boundedLong(core == null ? -1L : core.optLong("startupWaitMs", -1L), 100L, 60_000L, 15_000L);
        long initialDeadlineMs = boundedLong(smartPool.optLong("initialConnectDeadlineMs", -1L), 3_000L, 19_000L, 18_000L);
        long candidateWorstCaseMs = startupWaitMs + initialDeadlineMs + 8_500L;
        long calculatedTimeoutMs = candidateWorstCaseMs * 2L + 10_000L;
        return Math.max(60_000L, Math.min(180_000L, calculatedTimeoutMs));
    }

    private JSONObject currentSmartPool() {
        JSONObject state = appState;
        JSONObject connection = state == null ? null : state.optJSONObject("connection");
        return connection == null ? null : connection.optJSONObject("smartPool");
    }

    public void cancelConnectionTimeout() {
        connectionHandler.removeCallbacks(connectionTimeout);
    }

    /**
     * webSystemBars is read when the delayed task runs, not when it is posted.
     */
    private void applyImmersiveChrome() {
        if (webView == null) {
            return;
        }
        webView.postDelayed(new Runnable() {
            @Override public void run() {
                WebSystemBars systemBars = webSystemBars;
                if (systemBars != null) {
                    systemBars.applyWindowAppearance();
                }
            }
        }, 300);
    }

    private void showSystemChromeForVpnDialog() {
        WebSystemBars systemBars = webSystemBars;
        if (systemBars != null) {
            systemBars.applyWindowAppearance();
        }
    }

    public void logout() {
        clearLocalSession();
        currentUriProfile = "";
        selectedLineId = "";
        connected = false;
        setVpnStarting(false);
        usageReliable = false;
        latestUsagePayload = null;
        monthlyUsed = "--";
        remainingTraffic = "--";
        usageUpdatedAt = "";
        usageResetText = "--";
        usageResetAt = "";
        stopVpnService();
        sendState("login", "");
    }

    /**
     * Runs under appStateLock so the token, state and sequence change together. It returns the old
     * token so the server session can be released after local state is gone.
     */
    private String clearLocalSession() {
        synchronized (appStateLock) {
            String token = sessionToken;
            sessionToken = "";
            appState = null;
            lastAppliedAccountRefresh = accountRefreshSequence.incrementAndGet();
            SecureTokenStore.clear(preferences);
            preferences.edit().remove("cachedAppSnapshot.v1").apply();
            return token;
        }
    }

    /**
     * Runs off the UI thread, since it waits on a latch and makes a network call. Local state is
     * cleared first, so any render from here on shows the login screen. logout() then clears
     * again, finding an empty token. The server release happens last, and its failure is only
     * logged.
     */
    private void logoutCommand() {
        String token = clearLocalSession();
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                logout();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
        if (!token.isEmpty()) {
            try {
                api.appLogout(token);
            } catch (Exception exc) {
                Log.w("DaguoMain", "server device slot release failed during logout", exc);
            }
        }
    }

    /**
     * May be called from any thread. The token and page generation are captured now. The render is
     * dropped if the session changed or the page was reloaded before the UI thread runs it. Any
     * failure while building the state is swallowed.
     */
    public void sendState(String screen, String message) {
        try {
            String token = sessionToken;
            JSONObject state = new JSONObject();
            state.put("screen", screenForSession(!token.isEmpty(), screen));
            state.put("message", message == null ? "" : message);
            state.put("email", userEmail());
            state.put("connected", connected);
            state.put("connectionState", connected ? "connected" : vpnStarting ? "connecting" : "disconnected");
            state.put("countryPreference", currentCountryPreference());
            state.put("exitCountryCode", verifiedExitCountryCode);
            state.put("realtimeSpeed", realtimeSpeed);
            state.put("realtimeDownloadSpeed", realtimeDownloadSpeed);
            state.put("realtimeUploadSpeed", realtimeUploadSpeed);
            state.put("connectedDuration", connectedDuration);
            state.put("connectedSeconds", connectedSinceMs > 0 ? Math.max(0, (System.currentTimeMillis() - connectedSinceMs) / 1000) : 0);
            state.put("sessionUsed", sessionUsed);
            state.put("monthlyUsed", monthlyUsed);
            state.put("remainingTraffic", remainingTraffic);
            state.put("usageReliable", usageReliable);
            state.put("usageUpdatedAt", usageUpdatedAt);
            state.put("usageResetText", usageResetText);
            state.put("usageResetAt", usageResetAt);
            if (latestUsagePayload != null) {
                state.put("usage", latestUsagePayload);
            }
            state.put("accessEnabled", accessEnabled());
            state.put("disabledReason", accessEnabled() ? "" : accessDisabledReason());
            state.put("selectedLineId", selectedLineId);
            state.put("lines", linesForUi());
            int generation = pageGeneration;
            // The JSONObject's string form is inserted as a JavaScript object literal. The guard
            // on window.__DAGUO_RENDER keeps calls harmless before the page defines it.
            String js = "window.__DAGUO_RENDER && window.__DAGUO_RENDER(" + state + ");";
            runOnUiThread(new Runnable() { public void run() {
                if (!token.equals(sessionToken)) return;
                if (generation == pageGeneration && webReady && webView != null) webView.evaluateJavascript(js, null);
            }});
        } catch (Exception ignored) {}
    }

    /**
     * Without a session the screen is always "login". With one, "login", null or empty becomes
     * "app", so a signed-in user is never sent back to login.
     */
    static String screenForSession(boolean authenticated, String requestedScreen) {
        if (!authenticated) {
            return "login";
        }
        return requestedScreen == null || requestedScreen.isEmpty() || "login".equals(requestedScreen)
                ? "app"
                : requestedScreen;
    }

    private final Handler connectionHandler = new Handler(Looper.getMainLooper());

    private JSONArray linesForUi() {
        return linesForUi(lines());
    }

    private JSONArray linesForUi(JSONArray accountLines) {
        JSONArray output = new JSONArray();
        Map<String, Integer> rankMap = countryRankMap(accountLines);
        for (int i = 0; i < accountLines.length(); i++) {
            try {
                JSONObject raw = accountLines.optJSONObject(i);
                if (raw == null) continue;
                JSONObject line = new JSONObject();
                line.put("id", raw.optString("id", ""));
                line.put("name", raw.optString("name", fallbackLineName(i)));
                String lineCountryCode = lineCountryCode(raw);
                line.put("countryCode", lineCountryCode);
                // Lines whose country has no rank sort last, with Integer.MAX_VALUE.
                line.put("countryRank", rankMap.getOrDefault(lineCountryCode, Integer.MAX_VALUE));
                line.put("region", raw.optString("region", fallbackRegion(i)));
                line.put("tier", raw.optString("tier", ""));
                line.put("status", localStatusText(raw));
                line.put("statusLabel", localStatusText(raw));
                // With no selection, the first line shows as selected.
                line.put("selected", raw.optString("id", "").equals(selectedLineId) || (selectedLineId.isEmpty() && i == 0));
                output.put(line);
            } catch (Exception ignored) {}
        }
        // Also reached when every entry was skipped, so the UI always gets at least one selectable
        // entry.
        if (output.length() == 0) {
            try {
                JSONObject line = new JSONObject();
                line.put("id", "");
                line.put("name", "智能连接");
                line.put("region", "");
                line.put("status", "待测");
                line.put("selected", true);
                output.put(line);
            } catch (Exception ignored) {}
        }
        return output;
    }
}
