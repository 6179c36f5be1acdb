package com.torbeno.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.Log;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api;
    private volatile JSONObject appState;
    private SharedPreferences preferences;
    private final java.lang.Object appStateLock = new java.lang.Object();
    private volatile String sessionToken = "";
    private String selectedLineId = "";
    private String activeCandidateId = "";
    private String verifiedExitCountryCode = "";
    private boolean connected = false;
    private boolean vpnStarting = false;
    private volatile boolean connectRequested = false;
    /**
     * Counts connect and disconnect requests. Deferred work compares its captured value to detect
     * being superseded.
     */
    private final AtomicInteger connectIntent = new AtomicInteger();
    /**
     * Zero means no switch restart is pending.
     */
    private int pendingSwitchRestartIntent = 0;
    private volatile boolean webReady = false;
    private boolean autoSelectFastestLine = false;

    /**
     * The country and line selection as it was before a change.
     */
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

    private void handleNativeAction(String action, JSONObject request, String callbackId) {
        try {
            JSONObject result = new JSONObject().put("ok", true);
            if ("ready".equals(action)) {
                webReady = true;
                // 先恢复 VPN 开关显示，再按本机 Token 决定进入登录页或应用页。
                runOnUiThread(() -> {
                    restoreVpnDisplay();
                    sendState(sessionToken.isEmpty() ? "login" : "app", "");
                });
                // With no token, the call still succeeds but returns no app payload.
                if (sessionToken.isEmpty()) {
                    result.put("message", "未登录");
                } else {
                    // 有缓存的账号态时先交给 WebView，再在后台刷新。
                    JSONObject cached;
                    // Take the token before locking. If a login or logout changes sessionToken
                    // meanwhile, the cache is dropped so one account's snapshot is never shown
                    // under another token.
                    String tokenSnapshot = sessionToken;
                    synchronized (appStateLock) {
                        cached = appState != null ? appState : readCachedAppSnapshot();
                        if (cached != null && tokenSnapshot.equals(sessionToken)) {
                            appState = cached;
                        } else {
                            cached = null;
                        }
                    }
                    if (cached != null) {
                        result.put("app", appPayloadForUi());
                        // Refresh off the UI thread. A failure is only logged, and the cached
                        // state already handed back stays in place.
                        new Thread(() -> {
                            try {
                                refreshAccountSnapshot();
                                persistAppSnapshot();
                                refreshConnectionConfigQuietly();
                                readUsageFromAppState();
                                selectDefaultLine();
                                // UI state is pushed before the usage and latency calls, so slow
                                // probes do not delay the view.
                                runOnUiThread(() -> {
                                    enforceAccessState();
                                    sendState("app", "");
                                });
                                refreshAppUsageQuietly();
                                measureLineLatencies();
                            } catch (Exception ex) {
                                Log.w("DaguoMain", "ready background refresh failed (kept cached session)", ex);
                            }
                        }, "zebralink-ready-refresh").start();
                    } else {
                        // 本机没有缓存时才保持阻断式冷启动拉取。
                        refreshAccountSnapshot();
                        persistAppSnapshot();
                        refreshConnectionConfigQuietly();
                        readUsageFromAppState();
                        selectDefaultLine();
                        enforceAccessState();
                        result.put("app", appPayloadForUi());
                        refreshAppUsageQuietly();
                        measureLineLatencies();
                    }
                }
            } else if ("catalog".equals(action)) {
                result.put("data", sanitizeAppPayload(api.catalog()));
            } else if ("record_installation".equals(action)) {
                result.put("data", api.recordInstallation());
            } else if ("login".equals(action)) {
                String email = request.optString("email", "");
                String password = request.optString("password", "");
                String claimCode = request.optString("code", "");
                String trialOfferToken = request.optString("trialOfferToken", "");
                String deviceLimitRetryToken = request.optString("deviceLimitRetryToken", "");
                final JSONObject session;
                try {
                    session = api.loginOrRegister(email, password, claimCode, trialOfferToken, deviceLimitRetryToken);
                } catch (ApiClient.ApiException error) {
                    // A registration prompt is a normal outcome, not an error. It resolves the
                    // callback with ok=false itself and returns early, which also skips the state
                    // push after the dispatch.
                    if (error.body().optBoolean("needsRegistration", false)) {
                        JSONObject data = new JSONObject().put("needsRegistration", true);
                        String code = error.body().optString("code", "");
                        if (!code.isEmpty()) data.put("code", code);
                        result.put("ok", false)
                            .put("message", error.getMessage())
                            .put("data", data);
                        resolveNativeCallback(callbackId, result);
                        return;
                    }
                    // Any other API failure goes to the outer catch and becomes an error result.
                    throw error;
                }
                // adoptSession must run first, because the store call below saves the sessionToken
                // field it sets.
                adoptSession(session);
                // Token 写入安全存储，冷启动时可直接恢复。
                SecureTokenStore.write(preferences, sessionToken);
                saveLastLoginEmail(email);
                persistAppSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                result.put("app", appPayloadForUi());
                refreshAppUsageQuietly();
                measureLineLatencies();
            } else if ("request_register_code".equals(action)) {
                result.put("data", api.requestRegisterCode(request.optString("email", "")));
            } else if ("register".equals(action)) {
                String email = request.optString("email", ""), password = request.optString("password", "");
                String registerCode = request.optString("code", "");
                String trialOfferToken = request.optString("trialOfferToken", "");
                final JSONObject session = api.register(email, password, registerCode, trialOfferToken);
                adoptSession(session);
                SecureTokenStore.write(preferences, sessionToken);
                saveLastLoginEmail(email);
                persistAppSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                result.put("app", appPayloadForUi());
                refreshAppUsageQuietly();
                measureLineLatencies();
            } else if ("request_password_reset".equals(action)) {
                result.put("data", api.requestPasswordReset(request.optString("email", "")));
            } else if ("confirm_password_reset".equals(action)) {
                final JSONObject session = api.confirmPasswordReset(
                    request.optString("email", ""),
                    request.optString("code", ""),
                    firstNonEmpty(request.optString("new_password", ""), request.optString("newPassword", ""))
                );
                adoptSession(session);
                SecureTokenStore.write(preferences, sessionToken);
                saveLastLoginEmail(request.optString("email", ""));
                persistAppSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                result.put("app", appPayloadForUi());
            } else if ("refresh".equals(action)) {
                refreshAccountSnapshot();
                persistAppSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                result.put("app", appPayloadForUi());
                refreshAppUsageQuietly();
                measureLineLatencies();
            } else if ("select_line".equals(action)) {
                // Key precedence is id, then line_id, then lineId. A present but empty id still
                // wins.
                selectLineFromNative(request.optString("id", request.optString("line_id", request.optString("lineId", ""))));
                result.put("message", "线路已切换");
            } else if ("toggle_vpn".equals(action)) {
                result.put("message", toggleVpnCommand(request, result));
            } else if ("vpn_status".equals(action)) {
                result.put("data", vpnStatusPayload());
            } else if ("get_client_settings".equals(action)) {
                result.put("data", clientSettingsPayload());
            } else if ("set_auto_update_rules".equals(action)) {
                boolean enabled = request.optBoolean("enabled", true);
                // The default of true matches the default read in clientSettingsPayload.
                preferences.edit().putBoolean("autoUpdateRules", enabled).apply();
                result.put("data", clientSettingsPayload());
                result.put("message", enabled ? "规则包自动更新已开启" : "规则包自动更新已关闭");
            } else if ("set_start_on_boot".equals(action)) {
                boolean enabled = request.optBoolean("enabled", false);
                preferences.edit().putBoolean("startOnBoot", enabled).apply();
                // Permission is requested only when the setting is turned on.
                if (enabled) requestNotificationPermissionForBootConnect();
                result.put("data", clientSettingsPayload());
                result.put("message", enabled ? "已保存开机后台守护运行偏好" : "已关闭开机后台守护运行偏好");
            } else if ("update_rule_package".equals(action)) {
                RuleSetManager.forceUpdate(this);
                result.put("message", "规则包已更新");
            } else if ("network_diagnostic".equals(action)) {
                result.put("data", networkDiagnosticPayload());
                result.put("message", "诊断完成");
            } else if ("check_update".equals(action)) {
                result.put("data", checkAndroidUpdate());
            } else if ("install_update".equals(action)) {
                result.put("message", installAndroidUpdate());
            } else if ("open_external_url".equals(action)) {
                result.put("message", openExternalUrl(request.optString("url", "")));
            } else if ("copy_to_clipboard".equals(action)) {
                result.put("message", copyToClipboard(request.optString("text", "")));
            } else if ("create_app_order".equals(action)) {
                result.put("data", api.createAppOrder(sessionToken, request));
            } else if ("app_order_status".equals(action)) {
                result.put("data", api.appOrderStatus(sessionToken, request.optString("orderId", request.optString("id", ""))));
            } else if ("app_devices".equals(action)) {
                result.put("data", api.appDevices(sessionToken));
            } else if ("remove_device".equals(action)) {
                result.put("data", api.removeAppDevice(sessionToken, request.optString("id", request.optString("deviceId", ""))));
            } else if ("set_route_mode".equals(action)) {
                String mode = normalizeRouteMode(request.optString("mode", "rule"));
                // Reconfigure the live tunnel only when the mode actually changes and a tunnel is
                // up or starting. The preference is saved either way.
                if (!currentRouteMode().equals(mode) && (connected || vpnStarting)) applyRouteModeSelector(mode);
                preferences.edit().putString("routeMode", mode).apply();
                result.put("data", clientSettingsPayload());
                result.put("message", "global".equals(mode) ? "全局模式已即时生效" : "规则模式已即时生效");
            } else if ("set_country_preference".equals(action)) {
                String country = normalizeCountryCode(request.optString("countryCode", request.optString("country_code", "")));
                // The 70 s budget starts before the blocking line selection and latency work. For
                // example, if those take 12 s, the tunnel step gets about 58 000 ms, not a fresh
                // 70 s.
                long deadline = SystemClock.elapsedRealtime() + 70000L;
                // Capture the intent before any slow work so the live apply can tell whether a
                // toggle happened since.
                int intent = connectIntent.get();
                // Snapshot the old selection before the preferences and fields below are cleared,
                // so it can be passed on with the old values intact.
                RegionSelection previous = captureRegionSelection();
                // A country change always drops the stored line. An empty code clears the
                // preference, which is reported as fastest mode.
                SharedPreferences.Editor edit = preferences.edit().remove("selectedLineId").remove("selectedLineSource");
                if (country.isEmpty()) edit.remove("countryPreference");
                else edit.putString("countryPreference", country);
                edit.apply();
                selectedLineId = "";
                autoSelectFastestLine = true;
                selectDefaultLine();
                measureLineLatencies();
                result.put("message", country.isEmpty() ? "已切换至极速模式" : "已切换国家和地区");
                if (connected || vpnStarting) applyCountryToActiveTunnel(
                    result, previous, intent, deadline - SystemClock.elapsedRealtime()
                );
                result.put("data", clientSettingsPayload());
            } else if ("set_ai_egress".equals(action)) {
                if (sessionToken.isEmpty()) {
                    result.put("ok", false).put("message", "请先登录");
                } else {
                    long deadline = SystemClock.elapsedRealtime() + 70000L;
                    int intent = connectIntent.get();
                    String country = request.optString("countryCode", request.optString("country_code", ""));
                    JSONObject savedEgress = api.setAiEgress(sessionToken, country).optJSONObject("aiEgress");
                    boolean shouldApplyLive = connected || vpnStarting;
                    if (savedEgress != null) {
                        // A new config is fetched only when the tunnel is up or starting.
                        JSONObject refreshedConfig = shouldApplyLive ? api.config(sessionToken) : null;
                        // 已连接时必须拿到新配置才能即时生效，否则报错并保持原线路。
                        if (shouldApplyLive && refreshedConfig == null) {
                            throw new IllegalStateException(
                                "AI 线路已保存，但新线路配置未能生效，当前仍在用原线路");
                        }
                        // Read the volatile field once so every step below works on the same
                        // object.
                        JSONObject state = appState;
                        JSONObject live = state != null ? state.optJSONObject("connection") : null;
                        JSONObject target;
                        // With a fresh config, replace the whole connection. Otherwise patch the
                        // existing connection in place.
                        if (refreshedConfig != null && state != null) {
                            state.put("connection", refreshedConfig);
                            target = refreshedConfig;
                        } else {
                            target = live;
                        }
                        if (target != null) target.put("aiEgress", savedEgress);
                        result.put("data", new JSONObject().put("aiEgress", savedEgress));
                    }
                    if (savedEgress != null && shouldApplyLive) {
                        applyAiEgressToActiveTunnel(
                            result, intent, deadline - SystemClock.elapsedRealtime()
                        );
                    } else {
                        result.put("message", "AI 线路偏好已保存，下次连接生效");
                    }
                }
            } else if ("set_strategy_mode".equals(action)) {
                // The request is ignored. strategyMode is always reported as "selected".
                result.put("data", clientSettingsPayload());
                result.put("message", "已固定使用当前选择线路");
            } else if ("logout".equals(action)) { logoutCommand(); result.put("message", "已退出"); }
            else result.put("ok", false).put("message", "暂不支持的原生命令: " + action);
            resolveNativeCallback(callbackId, result);
            // Read-only actions push no state. ready pushes its own from the UI thread.
            if (!"ready".equals(action) && !"catalog".equals(action) && !"check_update".equals(action) && !"vpn_status".equals(action))
                sendState(sessionToken.isEmpty() ? "login" : "app", "");
        } catch (Exception error) { resolveNativeCallback(callbackId, errorResult(error)); }
    }

    private void selectLineFromNative(String lineId) {
        // Null is treated as empty, and empty clears the stored manual choice.
        selectedLineId = lineId == null ? "" : lineId;
        // A manual pick turns off automatic fastest-line choice.
        autoSelectFastestLine = false;
        SharedPreferences.Editor edit = preferences.edit();
        if (selectedLineId.isEmpty()) edit.remove("selectedLineId").remove("selectedLineSource");
        else edit.putString("selectedLineId", selectedLineId).putString("selectedLineSource", "manual");
        edit.apply();
        measureLineLatencies();
    }

    private void handleServiceStopped() {
        // 当前连接意图正处于切换重启中时，保留连接准备态与超时计时。
        if (pendingSwitchRestartIntent != 0 && connectIntent.get() == pendingSwitchRestartIntent) {
            connected = false;
            activeCandidateId = "";
            verifiedExitCountryCode = "";
            stopRealtimeUpdates();
            sendState("app", "");
            return;
        }
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = false;
        activeCandidateId = "";
        verifiedExitCountryCode = "";
        stopRealtimeUpdates();
        sendState("app", "");
    }

    private String toggleVpnCommand(JSONObject request, JSONObject result) throws Exception {
        // Without a "connected" field the request flips the current state.
        boolean targetConnected = request.optBoolean("connected", !connected);
        // Each toggle bumps the counter. Any earlier attempt still in flight sees a different
        // value and gives up.
        int intent = connectIntent.incrementAndGet();
        if (targetConnected) {
            connectRequested = true;
            try {
                refreshAppStateForConnection();
                // The refresh above blocks. A newer toggle during it turns this one into a
                // cancellation.
                if (connectIntent.get() != intent) throw new IllegalStateException("连接已取消");
                if (!accessEnabled()) {
                    String reason = accessDisabledReason();
                    disconnectForAccess(reason);
                    result.put("app", appPayloadForUi());
                    throw new IllegalStateException(reason);
                }
            } catch (Exception error) {
                // Only clear the flag if no newer toggle has taken over, so a newer connect still
                // shows as connecting.
                if (connectIntent.get() == intent) connectRequested = false;
                throw error;
            }
        } else connectRequested = false;
        toggleVpnFromNative(targetConnected, intent);
        return targetConnected ? "正在连接" : "已断开";
    }

    private void toggleVpnFromNative(boolean targetConnected, int intent) {
        runOnUiThread(new Runnable() { public void run() {
            // A disconnect ignores the intent counter, so it is always honoured.
            if (!targetConnected) {
                cancelConnectionTimeout();
                setVpnStarting(false);
                connected = false;
                stopVpnService(); sendState("app", ""); return;
            }
            // A connect whose intent is stale by the time it reaches the UI thread only refreshes
            // the display.
            if (connectIntent.get() != intent) { sendState("app", ""); return; }
            // Never start a second connection while one is up or starting.
            if (connected || vpnStarting) { sendState("app", ""); return; }
            scheduleConnectionTimeout();
            setVpnStarting(true); sendState("app", ""); requestVpnPermission();
        }});
    }

    private JSONObject clientSettingsPayload() throws Exception {
        return new JSONObject()
            .put("autoUpdateRules", preferences.getBoolean("autoUpdateRules", true))
            .put("startOnBoot", preferences.getBoolean("startOnBoot", false))
            .put("routeMode", currentRouteMode())
            .put("strategyMode", "selected")
            .put("countryPreference", currentCountryPreference())
            .put("currentVersion", "0.3.58")
            .put("lastLoginEmail", preferences.getString("lastLoginEmail", ""));
    }

    /**
     * 保存上次登录成功的邮箱（去除首尾空白，空值不覆盖）；不是密码，也不是访问令牌。
     */
    private void saveLastLoginEmail(String email) {
        String value = email == null ? "" : email.trim();
        if (!value.isEmpty()) preferences.edit().putString("lastLoginEmail", value).apply();
    }

    private void setVpnStarting(boolean starting) {
        vpnStarting = starting;
        // connectRequested covers the gap between the request and the start flag. Any change to
        // vpnStarting ends that gap.
        connectRequested = false;
    }

    private JSONObject vpnStatusPayload() throws Exception {
        // TrafficStats returns -1 when unsupported, so clamp to 0. These are cumulative bytes for
        // the whole app uid.
        long down = Math.max(0L, TrafficStats.getUidRxBytes(getApplicationInfo().uid));
        long up = Math.max(0L, TrafficStats.getUidTxBytes(getApplicationInfo().uid));
        return new JSONObject()
            .put("connected", connected)
            .put("connecting", vpnStarting || connectRequested)
            .put("sample", new JSONObject().put("downloadBytes", down).put("uploadBytes", up))
            .put("lineId", selectedLineId)
            .put("countryPreference", currentCountryPreference())
            .put("exitCountryCode", verifiedExitCountryCode);
    }

    private JSONObject networkDiagnosticPayload() throws Exception {
        // durationMs also covers the dns, tun and strategy payloads, because those calls run
        // earlier in the chain. leakTests runs after it and is not counted.
        long startedAt = System.currentTimeMillis();
        JSONArray results = new JSONArray();
        addDiagnostic(results, "基础网络", "ZebraLink", "service.example", 443);
        addDiagnostic(results, "AI 服务", "OpenAI", "chat.openai.com", 443);
        addDiagnostic(results, "AI 服务", "Claude", "claude.ai", 443);
        addDiagnostic(results, "海外常用", "Google", "www.google.com", 443);
        addDiagnostic(results, "海外常用", "GitHub", "github.com", 443);
        addDiagnostic(results, "流媒体", "YouTube", "www.youtube.com", 443);

        int okCount = 0;
        for (int i = 0; i < results.length(); i += 1) {
            if (results.optJSONObject(i).optBoolean("ok", false)) okCount += 1;
        }
        // With six targets, 4 or more is good, 2 to 3 is warn, and 0 to 1 is bad. warn and bad
        // share one conclusion text.
        String level = okCount >= 4 ? "good" : okCount >= 2 ? "warn" : "bad";
        String conclusion = okCount >= 4
            ? "海外网络可用性正常"
            : "部分海外服务不可达，请切换线路或稍后重试";
        return new JSONObject()
            .put("level", level)
            .put("conclusion", conclusion)
            .put("connected", connected)
            .put("interface", "android-vpn")
            .put("dns", diagnosticDnsPayload())
            .put("tun", diagnosticTunPayload())
            .put("strategyGroups", diagnosticStrategyGroups())
            .put("okCount", okCount)
            .put("totalCount", results.length())
            .put("durationMs", System.currentTimeMillis() - startedAt)
            .put("leakTests", diagnosticLeakTests())
            .put("results", results);
    }

}
