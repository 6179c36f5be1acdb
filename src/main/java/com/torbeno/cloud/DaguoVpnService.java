/*
 * Runs the app's VPN as an Android foreground service. Start intents carry a connect URI and
 * routing extras; these are parsed and handed to a ZebraCoreRuntime, which takes over the TUN
 * descriptor, and the service then confirms the exit by fetching a trace page outside any proxy.
 * One lock guards generation, stopRequested, runtime and the descriptor. Each connect and each
 * stop increments generation, and every background step compares the generation it captured
 * through isStale, so a late result from an older attempt is dropped. Status changes are folded
 * into the static status snapshot and sent as package-scoped broadcasts. Static entry points reach
 * the live instance through current to switch the route mode, update the connection in place, or
 * stop it.
 */
package com.torbeno.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.runtime.DeferredTaskRunner;
import vpn.VpnBuilderHelper;
import util.MessageFormatter;

public class DaguoVpnService extends VpnService {
    private static final String CHANNEL_ID = "daguo_vpn";
    private static final String BOOT_NOTICE_CHANNEL_ID = "daguo_notice";
    /**
     * The foreground notification and the boot notice use separate ids, so removing the foreground
     * notification on stop leaves a boot failure notice in place.
     */
    private static final int NOTIFICATION_ID = 1002;
    private static final int BOOT_NOTICE_NOTIFICATION_ID = 1003;
    /**
     * Every status broadcast uses this action and is limited to this app's package by setPackage.
     */
    private static final String STATUS_ACTION = "com.torbeno.cloud.VPN_STATUS";
    /**
     * This IPv6 address is added next to the IPv4 one from TunConfig; together with the "::"
     * route, it lets IPv6 traffic enter the tunnel as well.
     */
    private static final String TUN_IPV6_ADDRESS = "fd00:19::1";
    private static final int TUN_IPV6_PREFIX_LENGTH = 126;
    /**
     * This is the minimum gap refreshDisplay keeps between refresh threads, measured from
     * connectedAtMs.
     */
    private static final int REFRESH_INTERVAL_MS = 10000;
    private static final String ACTION_BOOT_CONNECT = "com.torbeno.cloud.BOOT_CONNECT";
    private static final String ACTION_STOP = "com.torbeno.cloud.STOP";
    private static final String STATUS_STOPPED = "stopped";
    private static final String TAG = "DaguoVpnService";

    /**
     * This is the instance that owns the tunnel, or null. Static entry points copy it into a local
     * once, so a concurrent stopVpn setting it to null cannot cause a null dereference between the
     * check and the call.
     */
    public static volatile DaguoVpnService current;
    /**
     * Replaced only inside the synchronized updateStatusFromIntent; volatile so that uiSnapshot
     * readers on other threads see the latest value.
     */
    public static volatile VpnUiSnapshot status = VpnUiSnapshot.stopped();

    public ZebraCoreRuntime standbyRuntime;
    /**
     * The running core. In this class it is installed and cleared only while lock is held, in
     * startCore and stopCore.
     */
    public ZebraCoreRuntime runtime;
    /**
     * These two fields are set together only after a callback registers successfully, and cleared
     * together in unregisterNetworkMonitor.
     */
    public NetworkChangeCallback networkCallback;
    public HandlerThread networkThread;
    /**
     * Non-null only between builder.establish and detachFd in establishTun. After that, the fd
     * belongs to the runtime.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Replaced as a whole by applySmartPoolPolicy, so readers see either the old config or the new
     * one, never a mix.
     */
    public volatile SmartRoutingConfig smartPool = new SmartRoutingConfig();
    /**
     * An empty set adds no mainCandidateIds to the config JSON; otherwise the ids are passed in
     * the order they were first seen.
     */
    public volatile Set<String> directionLineIds = Collections.emptySet();
    /**
     * Either empty or exactly two upper-case letters, as enforced where it is parsed in
     * onStartCommand.
     */
    public volatile String expectedCountry = "";
    /**
     * Guards generation, stopRequested, runtime, runtimeGeneration, pendingStartCancellation and
     * tunDescriptor. Every check-then-act on them in this class runs inside synchronized(lock).
     */
    public final Object lock = new Object();
    public volatile boolean stopRequested = false;
    public volatile boolean stopInProgress = false;
    public volatile boolean connected = false;
    /**
     * Incremented by every connect and every stop, so it is at least 1 once any attempt has begun.
     * A task whose captured value no longer matches is stale.
     */
    public volatile int generation = 0;
    /**
     * Holds the generation that installed runtime, or 0 when there is none. Because generation is
     * incremented before use, a real runtime never carries 0.
     */
    public int runtimeGeneration = 0;
    /**
     * Non-zero only while ZebraCoreRuntime.start may be blocked, so that stopVpn has a handle it
     * can cancel.
     */
    public long pendingStartCancellation = 0L;
    /**
     * Set from the start intent to "rule" or "global". applyRouteMode stores whatever mode the
     * core accepted.
     */
    public String routeMode = "rule";
    /**
     * Set when a connection is verified, and then reused by refreshDisplay as the time of the last
     * refresh.
     */
    public volatile long connectedAtMs = 0;
    public volatile String activeCandidateId = "";
    /**
     * While true, refreshDisplay starts no further refresh thread.
     */
    public volatile boolean displayRefreshPending = false;
    public long lastEventMs = 0;

    /**
     * Dispatches on the intent action. STOP tears the tunnel down. BOOT_CONNECT starts an attempt
     * from stored settings on a background thread. Any other intent must carry connectUri and its
     * routing extras. Each path either returns quickly or starts a worker thread, so the main
     * thread never waits on the network.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.i(TAG, "Stopping VPN service");
            // stopVpn bumps generation, so any connect still in flight sees itself as stale and
            // gives up.
            stopVpn();
            return START_STICKY;
        }
        if (intent != null && ACTION_BOOT_CONNECT.equals(intent.getAction())) {
            final int gen;
            synchronized (lock) {
                // A boot connect starts a new attempt only when this instance is not current or a
                // stop was requested. Otherwise a tunnel is already live or starting, and gen
                // stays at the sentinel 0.
                if (current != this || stopRequested) {
                    stopRequested = false;
                    connected = false;
                    generation += 1;
                    gen = generation;
                    current = this;
                } else {
                    gen = 0;
                }
            }
            // The sentinel 0 can never match a real generation, so it means the existing tunnel is
            // kept; stopServiceIfIdle then sees it as current and leaves it running.
            if (gen == 0) {
                stopServiceIfIdle();
                return START_NOT_STICKY;
            }
            // If the system refuses startForeground for this boot start, onBootConnectFailed with
            // a null reason stops the service without posting a notice.
            try {
                startForeground(NOTIFICATION_ID, buildForegroundNotification("开机自动连接：等待网络"));
            } catch (RuntimeException e) {
                Log.w(TAG, "startForeground rejected for boot connect", e);
                onBootConnectFailed(gen, null);
                return START_NOT_STICKY;
            }
            // Removes any failure notice left by an earlier boot attempt. A failure here does not
            // affect the connect.
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(BOOT_NOTICE_NOTIFICATION_ID);
            } catch (RuntimeException ex) {
                // advisory only
            }
            // The worker gets gen, so every result it reports is checked with isStale against this
            // attempt.
            new Thread(new VpnBackgroundTask(this, gen, 2), "zebralink-boot-connect").start();
            return START_NOT_STICKY;
        }
        // The system can redeliver a null intent. That case is treated like a missing connectUri:
        // the existing tunnel is kept if there is one, and otherwise the service stops.
        String uri = intent == null ? "" : intent.getStringExtra("connectUri");
        if (uri == null || uri.isEmpty()) {
            Log.e(TAG, "Missing connectUri");
            stopServiceIfIdle();
            return START_NOT_STICKY;
        }

        String requestedMode = intent.getStringExtra("routeMode");
        // Only "global", in any case, selects global routing. Null and every other value fall back
        // to "rule".
        String route = "global".equalsIgnoreCase(requestedMode) ? "global" : "rule";

        // The pool is parsed and published before the connect thread starts, because startCore
        // reads smartPool from this instance.
        SmartRoutingConfig pool = parseSmartPool(intent.getStringExtra("smartPool"));
        applySmartPoolPolicy(pool);

        Set<String> parsedDirection = parseStringSet(intent.getStringExtra("directionLineIds"), "方向分组");
        // An unmodifiable view, so readers on other threads cannot change the set after it is
        // published.
        directionLineIds = Collections.unmodifiableSet(parsedDirection);
        Log.i(TAG, "direction: " + (parsedDirection.isEmpty() ? "smart(全池)" : parsedDirection.toString()));

        String rawCountry = intent.getStringExtra("expectedCountryCode");
        String normalizedCountry = rawCountry == null ? "" : rawCountry.trim().toUpperCase(Locale.US);
        // Example: " us " becomes "US" and is kept, while "USA" or "U1" fails the two-letter
        // pattern and becomes empty.
        expectedCountry = normalizedCountry.matches("^[A-Z]{2}$") ? normalizedCountry : "";
        // The AI line ids are parsed only so they can be logged; nothing is stored.
        logAiEgress(intent.getStringExtra("aiLineIds"));

        String requestedStrategy = intent.getStringExtra("strategyMode");
        // Case-insensitive. Anything other than "manual" or "fallback", including null, becomes
        // "auto".
        final String strategy = "manual".equalsIgnoreCase(requestedStrategy) ? "manual"
                : "fallback".equalsIgnoreCase(requestedStrategy) ? "fallback" : "auto";

        final int gen;
        // The new generation is taken under lock. For example, if generation goes from 3 to 4, a
        // probe still running with 3 fails isStale at its next check and aborts.
        synchronized (lock) {
            stopRequested = false;
            stopInProgress = false;
            connected = false;
            generation += 1;
            gen = generation;
            routeMode = route;
            current = this;
        }
        // startForeground is called before any network work, so the service is promoted while the
        // connect thread runs.
        startForeground(NOTIFICATION_ID, buildForegroundNotification("正在连接"));
        broadcastStatus("starting", "");
        int schemeSplit = uri.indexOf("://");
        String uriScheme = schemeSplit > 0 ? uri.substring(0, schemeSplit) : "unknown";
        Log.i(TAG, "Starting VPN service with URI: " + uriScheme + "://*** length=" + uri.length());
        new Thread(new ConnectProbeTask(this, uri, route, strategy, gen), "daguo-zebracore").start();
        return START_NOT_STICKY;
    }

    /**
     * Stores the pool on this instance and in SmartRoutingConfig.sharedInstance, then logs a
     * one-line summary. When no probe URL is configured, the summary shows a fixed default, but
     * only in the log.
     */
    public final void applySmartPoolPolicy(SmartRoutingConfig pool) {
        this.smartPool = pool;
        SmartRoutingConfig.sharedInstance = pool;
        String summary = "smart pool policy: selector=" + pool.selectorTag
                + " probe=" + (pool.probeUrls.isEmpty() ? "https://cp.cloudflare.com/generate_204" : pool.probeUrls.get(0))
                + " health=" + pool.healthIntervalMs + "ms(+-" + pool.healthJitterPct + "%)"
                + " threshold=" + pool.failureThreshold
                + " cooldown=" + pool.candidateCooldownMs + "ms"
                + " deadline=" + pool.recoveryDeadlineMs + "ms"
                + (pool.policyId.isEmpty() ? "" : " policyId=" + pool.policyId);
        Log.i(TAG, summary);
    }

    /**
     * Turns the smartPool extra into a config. An empty or null input gives the defaults. When
     * ZebralinkCore is loaded, its normalized JSON is tried first; if that is empty or cannot be
     * parsed, the raw JSON is parsed locally, and a local parse failure also gives the defaults.
     */
    public static SmartRoutingConfig parseSmartPool(String rawJson) {
        String json = rawJson == null ? "" : rawJson.trim();
        if (json.isEmpty()) {
            return new SmartRoutingConfig();
        }

        SmartRoutingConfig fromCore = null;
        if (ZebralinkCore.LOADED) {
            String response = ZebralinkCore.resolveSmartPool(json);
            if (response != null && !response.trim().isEmpty()) {
                try {
                    // This constructor is given the raw JSON as well as the core's answer.
                    fromCore = new SmartRoutingConfig(json, new JSONObject(response));
                } catch (Throwable error) {
                    Log.w("SmartPoolPolicy", "core 归一化结果解析失败，回落本地解析", error);
                }
            }
        }
        if (fromCore != null) {
            Log.i(TAG, "smartPool 解析来源: zebralink-core (FFI)");
            return fromCore;
        }

        try {
            // new JSONObject(json) throws for input that is not a JSON object, such as an array.
            // The outer catch then returns the defaults.
            JSONObject wrapper = new JSONObject().put("smartPool", new JSONObject(json));
            SmartRoutingConfig config;
            if (wrapper == null) {
                config = new SmartRoutingConfig();
            } else {
                JSONObject policy = wrapper.optJSONObject("smartPool");
                if (policy == null) {
                    config = new SmartRoutingConfig();
                } else {
                    try {
                        config = new SmartRoutingConfig(policy);
                    } catch (Throwable error) {
                        Log.w("SmartPoolPolicy", "smartPool 解析失败，回落默认策略", error);
                        config = new SmartRoutingConfig();
                    }
                }
            }
            Log.i(TAG, "smartPool 解析来源: 本地 Java (FFI 不可用或回落)");
            return config;
        } catch (Throwable error) {
            Log.w(TAG, "smartPool 下发内容无法解析，使用默认策略", error);
            return new SmartRoutingConfig();
        }
    }

    /**
     * Builds the config JSON shared by startCore and applyConnectionUpdate. Example: route "rule",
     * path "r.srs", ids {a,b} and country "us" give
     * {"routeMode":"rule","rulePackagePath":"r.srs","mainCandidateIds":["a","b"],"mainExitCountryCode":"US"}.
     * With an empty id set, the country is left out as well.
     */
    public static String buildConfigJson(
            String route,
            String rulePackagePath,
            Set<String> directionLineIds,
            String expectedCountry
    ) throws JSONException {
        JSONObject config = new JSONObject().put("routeMode", route).put("rulePackagePath", rulePackagePath);
        if (!directionLineIds.isEmpty()) {
            config.put("mainCandidateIds", new JSONArray(directionLineIds));
            String exitCountry = expectedCountry == null ? "" : expectedCountry.trim().toUpperCase(Locale.US);
            if (!exitCountry.isEmpty()) {
                config.put("mainExitCountryCode", exitCountry);
            }
        }
        return config.toString();
    }

    public static void logAiEgress(String aiLineIdsJson) {
        Set<String> aiLineIds = Collections.unmodifiableSet(
                parseStringSet(aiLineIdsJson, "AI 出口分组")
        );
        Log.i(TAG, "aiEgress: " + (aiLineIds.isEmpty() ? "未启用(跟随主池)" : aiLineIds.toString()));
    }

    /**
     * Reads a JSON array of strings into a set that keeps first-seen order, trims entries and
     * drops blanks and duplicates. Example: ["a"," a ","",2] gives {a, 2}, since optString renders
     * the number as "2". If the text is not a valid array, any partial result is cleared and the
     * empty set is returned.
     */
    public static LinkedHashSet<String> parseStringSet(String json, String label) {
        LinkedHashSet<String> validatedIds = new LinkedHashSet<>();
        String raw = json == null ? "" : json.trim();
        if (raw.isEmpty()) {
            return validatedIds;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i, "").trim();
                if (!id.isEmpty()) {
                    validatedIds.add(id);
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, label + "无法解析，回落默认", error);
            validatedIds.clear();
        }
        return validatedIds;
    }

    /**
     * Reads at most 16384 bytes and closes the stream. Each read asks only for the bytes still
     * allowed, so the total never goes past the cap. For example, a 20000-byte body is read as
     * eight reads of 2048 and then stops. A multi-byte character cut at the cap is decoded as a
     * replacement character.
     */
    public static String readLimitedText(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int total = 0;
            int read;
            while ((read = input.read(buffer, 0, Math.min(buffer.length, 16384 - total))) > 0) {
                output.write(buffer, 0, read);
                total += read;
                if (total >= 16384) {
                    break;
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String findLineValue(String text, String key) {
        if (text == null) {
            return "";
        }
        String prefix = key + "=";
        for (String line : text.split("\\R")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    /**
     * True once a stop was requested or any newer connect or stop has moved generation past gen.
     */
    public final boolean isStale(int gen) {
        return stopRequested || gen != generation;
    }

    /**
     * Runs one connect attempt for generation gen. It prepares the rule files, asks
     * ZebraCoreRuntime for the TUN plan, establishes the TUN under lock, starts the runtime with
     * the fd, and installs that runtime only if gen is still current. It then retries verifyEgress
     * until it succeeds or the deadline passes. Every failure surfaces as an exception to the
     * caller.
     */
    public final ConnectionScope startCore(String uri, String route, int gen, long timeoutMs)
            throws InterruptedException, JSONException {
        if (!ZebraCoreRuntime.LOADED) {
            throw new ConnectFailureException("App 安装不完整（连接组件未加载），请从官网重新下载安装最新版本");
        }
        File ruleDirectory = new File(getFilesDir(), "rules");
        // If the rules directory cannot be created, bundled copying and the update are skipped.
        // The attempt fails only if resolveActiveRulePackage then finds nothing.
        if (!ruleDirectory.exists() && !ruleDirectory.mkdirs()) {
            Log.w("DaguoRuleSet", "Unable to create rules directory: " + ruleDirectory);
        } else {
            DaguoRuleSet.copyBundledSrsRules(this, ruleDirectory);
            SharedPreferences autoUpdatePrefs = getSharedPreferences("daguo_cloud", MODE_PRIVATE);
            if (autoUpdatePrefs.getBoolean("autoUpdateRules", true)) {
                final Context appContext = getApplicationContext();
                // compareAndSet lets at most one rule-update thread start while the flag is set,
                // even when connects overlap.
                if (DaguoRuleSet.updating.compareAndSet(false, true)) {
                    new Thread(new DeferredTaskRunner(4, appContext, ruleDirectory), "daguo-rule-update").start();
                }
            } else {
                Log.i("DaguoRuleSet", "Auto rule update disabled by user; skipping background refresh");
            }
        }
        File ruleFile = DaguoRuleSet.resolveActiveRulePackage(this);
        if (ruleFile == null) {
            throw new ConnectFailureException("分流规则文件不可用："
                    + "请在设置里更新规则包后重试，仍不行请重新安装最新版 App");
        }

        // Falls back to an empty object when the pool has no raw JSON, for example when the
        // defaults were used.
        String smartPoolJson = smartPool.rawJson == null || smartPool.rawJson.trim().isEmpty()
                ? "{}" : smartPool.rawJson;
        String configJson = buildConfigJson(route, ruleFile.getAbsolutePath(), directionLineIds, expectedCountry);
        // The plan (address, prefix, MTU, DNS servers) is computed before any descriptor exists,
        // so a bad URI fails here without touching the TUN.
        TunConfig tunConfig = ZebraCoreRuntime.buildConnectionPlan(
                uri,
                smartPoolJson,
                configJson
        );

        // The cancellation handle is published in pendingStartCancellation so stopVpn can abort a start
        // blocked in ZebraCoreRuntime.start. It is cleared and released in finally whether start
        // returned or threw.
        long startCancellation = ZebraCoreRuntime.newStartCancellation();
        ZebraCoreRuntime nextRuntime;
        try {
            int tunFd;
            synchronized (lock) {
                // Checked inside lock before establishTun, so a stop that has already been
                // requested never leads to a new tunnel being created.
                if (isStale(gen)) {
                    throw new IllegalStateException("连接已取消");
                }
                // The lock serializes descriptor creation and ownership with stop/revoke.
                tunFd = establishTun(tunConfig);
                pendingStartCancellation = startCancellation;
            }

            nextRuntime = ZebraCoreRuntime.start(
                    uri,
                    smartPoolJson,
                    configJson,
                    tunFd,
                    new SocketProtectorAdapter(this),
                    startCancellation);
        } finally {
            synchronized (lock) {
                // The handle is cleared only if it is still the one published here, and this
                // happens before it is released, so stopVpn, which cancels under the same lock,
                // never cancels a released handle.
                if (pendingStartCancellation == startCancellation) {
                    pendingStartCancellation = 0L;
                }
            }
            ZebraCoreRuntime.releaseStartCancellation(startCancellation);
        }
        synchronized (lock) {
            // A stop or a newer connect during start means the new runtime is closed instead of
            // installed. Otherwise stopCore closes the previous runtime first, so only one runtime
            // is ever held.
            if (isStale(gen)) {
                nextRuntime.close();
                throw new IllegalStateException("连接已取消");
            }
            stopCore();
            runtime = nextRuntime;
            runtimeGeneration = gen;
            // The network monitor is bound to the runtime just installed, and stopCore removes it
            // again.
            registerNetworkMonitor(nextRuntime);
        }

        JSONObject runtimeStatus = nextRuntime.status();
        String candidateId = runtimeStatus.optString("candidateId", "");
        String runtimeCountry = runtimeStatus.optString("exitCountryCode", "");
        // The runtime must report that it is running, a non-empty candidate and a two-character
        // exit country before the external egress check is attempted.
        if (!runtimeStatus.optBoolean("running", false)
                || candidateId.isEmpty()
                || runtimeCountry.length() != 2) {
            throw new IllegalStateException("ZebraCore 未通过 Rust 出口验证");
        }
        Log.i(TAG, "ZebraCore Rust TUN started: candidate=" + candidateId);
        startForeground(NOTIFICATION_ID, buildForegroundNotification("正在验证安全出口"));
        broadcastStatus("verifying", "");

        // The timeout is at least 750 ms. Example: timeoutMs 0 gives a 750 ms deadline, which
        // allows an attempt at about 0 ms and another after the 500 ms sleep. The subtraction form
        // keeps the comparison correct even if the millisecond values wrap.
        long effectiveTimeout = Math.max(750L, timeoutMs);
        long deadline = System.currentTimeMillis() + effectiveTimeout;
        String error = "system_egress_failed";
        while (System.currentTimeMillis() - deadline < 0) {
            if (isStale(gen)) {
                throw new IllegalStateException("连接已取消");
            }
            try {
                return verifyEgress(candidateId);
            } catch (Exception e) {
                // The last failure message is kept so the final exception reports the most recent
                // cause.
                error = e.getMessage() == null ? "system_egress_failed" : e.getMessage();
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException(MessageFormatter.concat("ZebraCore 出口验证失败: ", error));
    }

    public final int establishTun(TunConfig tun) {
        int mtu = tun.mtu;
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            throw new ConnectFailureException("需要重新允许 VPN 连接：请再点一次连接，并在系统弹窗中点「允许」；如开着其他 VPN 应用请先关闭");
        }
        try {
            // Closes any descriptor left from an earlier attempt before a new one is established.
            // Close errors are ignored.
            if (tunDescriptor != null) {
                tunDescriptor.close();
            }
        } catch (Exception ignored) {
        }
        tunDescriptor = null;

        Builder builder = new Builder()
                .setSession("ZebraLink")
                .setMtu(mtu)
                .addAddress(tun.address, tun.prefixLength)
                .addAddress(TUN_IPV6_ADDRESS, TUN_IPV6_PREFIX_LENGTH)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0);
        // The helper is applied only on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            VpnBuilderHelper.apply(builder);
        }
        for (String dns : tun.dnsServers) {
            builder.addDnsServer(dns);
        }

        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("创建 ZebraCore VPN TUN 失败");
        }
        tunDescriptor = descriptor;
        // Ownership moves to Rust. Close only after stop/failure, never here.
        int tunFd = descriptor.detachFd();
        // After detachFd this object no longer owns the fd, so the field is cleared at once and
        // stopVpn has nothing here to close.
        tunDescriptor = null;
        Log.i(TAG, "ZebraCore TUN established: mtu=" + mtu);
        return tunFd;
    }

    /** Fetches the trace page outside the tunnel's proxy settings and checks that it reports an IP and a country. */
    public final ConnectionScope verifyEgress(String candidateId) throws IOException {
        HttpURLConnection connection = null;
        try {
            // Proxy.NO_PROXY makes this request skip any proxy selector. The URL comes from the
            // current smartPool.
            connection = (HttpURLConnection) new URL(smartPool.traceUrl).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // Redirects are not followed, so a 3xx response fails the 2xx range check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("http_" + responseCode);
            }
            String trace = readLimitedText(connection.getInputStream());
            String ip = findLineValue(trace, "ip");
            // The country is upper-cased, so for example "loc=de" yields "DE". The returned scope
            // carries this trace country, not the one the runtime reported.
            String country = findLineValue(trace, "loc").toUpperCase(Locale.US);
            if (ip.isEmpty() || country.length() != 2) {
                throw new IllegalStateException("invalid_trace");
            }
            return new ConnectionScope(candidateId, country);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // stopVpn only tears down if a stop is not already under way, so calling it here after an
        // explicit stop does not close anything twice.
        stopVpn();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // Called when the system withdraws VPN permission from this service. The tunnel is torn
        // down the same way as an explicit stop.
        stopVpn();
        super.onRevoke();
    }

    /**
     * Stops only when gen is still the current generation and no stop was requested, and reports
     * whether it did. The check and the stop share one lock hold, so nothing can slip in between
     * them.
     */
    public final boolean stopIfCurrent(int gen) {
        synchronized (lock) {
            if (!isStale(gen)) {
                stopVpn();
                return true;
            }
            return false;
        }
    }

    public final void stopVpn() {
        synchronized (lock) {
            // Every call marks the stop and bumps generation, even when a teardown is already
            // running, so every captured gen becomes stale.
            stopRequested = true;
            generation += 1;
            connected = false;
            // current is cleared only when it points at this instance, so stopping an older
            // instance never unsets a newer one.
            if (current == null || current == this) {
                current = null;
            }
            // pendingStartCancellation is 0 when no start is pending.
            ZebraCoreRuntime.cancelStart(pendingStartCancellation);
            // The lock is reentrant, so stopVpn can be entered again on the same thread during
            // teardown. This flag makes the teardown run once.
            if (!stopInProgress) {
                stopInProgress = true;
                try {
                    // The runtime is closed before the leftover descriptor, and the "stopped"
                    // broadcast is sent only after the foreground notification is removed.
                    stopCore();
                } catch (Exception ignored) {
                }
                deleteLegacyConfig();
                try {
                    ParcelFileDescriptor openTunDescriptor = tunDescriptor;
                    if (openTunDescriptor != null) {
                        openTunDescriptor.close();
                    }
                } catch (Exception ignored) {
                }
                tunDescriptor = null;
                stopForeground(STOP_FOREGROUND_REMOVE);
                broadcastStatus(STATUS_STOPPED, "");
                stopSelf();
                synchronized (lock) {
                    stopInProgress = false;
                }
                return;
            }
        }
    }

    /**
     * Checks a connected runtime for generation gen and stops the VPN if the runtime reports
     * failure. The state is read under lock, status() is called outside it, and the lock is taken
     * again to confirm the same runtime is still installed before stopping. Returns true only when
     * it stopped the VPN.
     */
    public final boolean checkRuntimeHealth(int gen) {
        ZebraCoreRuntime activeRuntime;
        synchronized (lock) {
            if (isStale(gen) || !connected) {
                return false;
            }
            activeRuntime = runtime;
            if (activeRuntime == null || runtimeGeneration != gen) {
                return false;
            }
        }

        JSONObject runtimeStatus = activeRuntime.status();
        String failureReason = null;
        String phase = runtimeStatus.optString("phase", "");
        boolean phaseFailed = "failed".equalsIgnoreCase(phase);
        // A missing "running" or "ok" key does not count as failure. Only an explicit false, or
        // phase "failed", does.
        boolean runtimeFailed = runtimeStatus.has("running")
                && !runtimeStatus.optBoolean("running", true);
        boolean operationFailed = runtimeStatus.has("ok")
                && !runtimeStatus.optBoolean("ok", true);
        if (phaseFailed || runtimeFailed || operationFailed) {
            JSONObject error = runtimeStatus.optJSONObject("error");
            // The reason is taken from error.message first, then dataPlaneFailure, then a fixed
            // message, so failureReason is non-null exactly when a failure was found.
            if (error != null && !error.isNull("message")) {
                failureReason = error.optString("message", "").trim();
            }
            if ((failureReason == null || failureReason.isEmpty())
                    && !runtimeStatus.isNull("dataPlaneFailure")) {
                failureReason = runtimeStatus.optString("dataPlaneFailure", "").trim();
            }
            if (failureReason == null || failureReason.isEmpty()) {
                failureReason = "VPN 核心运行异常已断开";
            }
        }
        if (failureReason == null) {
            return false;
        }

        String candidateId = runtimeStatus.optString("candidateId", "");
        if (candidateId.isEmpty()) {
            // Falls back to the candidate recorded at connect time when the status has none.
            candidateId = activeCandidateId;
        }
        synchronized (lock) {
            if (isStale(gen) || !connected || runtime != activeRuntime) {
                return false;
            }
            Log.e(TAG, "ZebraCore runtime entered failed state while connected: "
                    + failureReason);
            // stopVpn runs before broadcastFailed, so "failed" follows "stopped" and is the last
            // status listeners receive.
            stopVpn();
            broadcastFailed(failureReason, candidateId, "runtime_failed");
        }
        return true;
    }

    /**
     * The shown callers hold lock. The monitor is unregistered first so that no network callback
     * reaches a runtime that is being closed. runtimeGeneration 0 marks that no runtime is
     * installed.
     */
    public final void stopCore() {
        unregisterNetworkMonitor();
        ZebraCoreRuntime previous = runtime;
        runtime = null;
        runtimeGeneration = 0;
        if (previous != null) {
            // ZebraCore stops the protected data plane and releases the Rust-owned fd.
            previous.close();
            Log.i(TAG, "ZebraCore stopped, Rust-owned TUN released");
        }
    }

    /**
     * Closes the runtime only if generation gen installed it, so an older task cannot close a
     * newer connection's runtime.
     */
    public final void stopCoreFor(int gen) {
        synchronized (lock) {
            if (runtime != null && runtimeGeneration == gen) {
                stopCore();
            }
        }
    }

    /**
     * Replaces any earlier monitor. Network callbacks for the given runtime run on a dedicated
     * HandlerThread. API 31 and above use registerBestMatchingNetworkCallback; older versions use
     * requestNetwork. If registration throws, the thread is quit and the fields stay null.
     */
    public final void registerNetworkMonitor(ZebraCoreRuntime activeRuntime) {
        unregisterNetworkMonitor();
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return;
        }
        NetworkState tracker = new NetworkState();
        HandlerThread callbackThread = new HandlerThread("ZebraCoreNetworkChange");
        callbackThread.start();
        NetworkChangeCallback callback =
                new NetworkChangeCallback(this, manager, tracker, activeRuntime);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            Handler handler = new Handler(callbackThread.getLooper());
            if (Build.VERSION.SDK_INT >= 31) {
                manager.registerBestMatchingNetworkCallback(request, callback, handler);
            } else {
                manager.requestNetwork(request, callback, handler);
            }
            networkCallback = callback;
            networkThread = callbackThread;
        } catch (RuntimeException e) {
            callbackThread.quitSafely();
            Log.w(TAG, "network change monitor unavailable", e);
        }
    }

    public final void unregisterNetworkMonitor() {
        // The fields are cleared before unregistering, so a second call finds nothing to undo.
        // quitSafely lets callbacks already queued finish.
        NetworkChangeCallback callback = networkCallback;
        HandlerThread thread = networkThread;
        networkCallback = null;
        networkThread = null;
        if (callback != null) {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            if (manager != null) {
                try {
                    manager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Static synchronized so concurrent read-modify-write updates of status cannot lose a
     * transition. The computed timestamps are written back into the intent, so receivers of the
     * broadcast that follows get connectedSinceMs and startedAtMs.
     */
    public static synchronized void updateStatusFromIntent(Intent intent) {
        VpnUiSnapshot baseStatus = status;
        String msg = intent.getStringExtra("status");
        String candidateId = intent.getStringExtra("activeCandidateId");
        String countryCode = intent.getStringExtra("exitCountryCode");
        status = baseStatus.transition(msg, candidateId, countryCode, System.currentTimeMillis());
        intent.putExtra("connectedSinceMs", status.connectedSinceMs);
        intent.putExtra("startedAtMs", status.startedAtMs);
    }

    public final void refreshDisplay() {
        long now = System.currentTimeMillis();
        // Example: with connectedAtMs 100000, a call at 105000 does nothing, and a call at 110000
        // starts a refresh and moves connectedAtMs to 110000. The worker receives the generation
        // current at that moment.
        if (connected && !displayRefreshPending && now - connectedAtMs >= REFRESH_INTERVAL_MS) {
            connectedAtMs = now;
            displayRefreshPending = true;
            new Thread(new VpnBackgroundTask(this, generation, 0), "zebralink-display-refresh").start();
        }
    }

    /**
     * Posts a dismissible notice on its own default-importance channel. Request code 1 keeps its
     * PendingIntent separate from the foreground notification's, which uses 0. If no launch intent
     * exists, StateSinkActivity is opened. Failures are only logged.
     */
    public final void postBootNotice(String message) {
        try {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel(
                            BOOT_NOTICE_CHANNEL_ID, "ZebraLink 提醒", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Notification.Builder builder =
                    new Notification.Builder(this, BOOT_NOTICE_CHANNEL_ID)
                            .setContentTitle("开机自动连接没有完成")
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setAutoCancel(true);
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) {
                launch = new Intent(this, StateSinkActivity.class);
            }
            builder.setContentIntent(
                    PendingIntent.getActivity(
                            this,
                            1,
                            launch,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
            manager.notify(BOOT_NOTICE_NOTIFICATION_ID, builder.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to post the boot connect notice", e);
        }
    }

    /**
     * Marks a verified connection under lock, so a stop cannot slip in between the stale check and
     * connected becoming true. It then starts two background tasks bound to gen: one on a daemon
     * thread named for runtime health, and one on a thread named for login authorization.
     */
    public final void onBootConnectVerified(int gen, ConnectionScope scope) {
        synchronized (lock) {
            if (isStale(gen)) {
                return;
            }
            connected = true;
            connectedAtMs = System.currentTimeMillis();
            activeCandidateId = scope.candidateId;
            startForeground(NOTIFICATION_ID, buildForegroundNotification("已连接"));
            broadcastConnected(scope.candidateId, scope.countryCode);
            Log.i(
                    TAG,
                    "VPN core started and egress verified: candidate="
                            + scope.candidateId
                            + ", country="
                            + scope.countryCode
                            + ", reason="
                            + "connect"
                            + ", recoveryMs="
                            + 0);
            Thread healthThread =
                    new Thread(
                            new VpnBackgroundTask(this, gen, 3),
                            "zebracore-runtime-health");
            healthThread.setDaemon(true);
            healthThread.start();
            new Thread(new VpnBackgroundTask(this, gen, 1), "zebralink-login-authorization").start();
        }
    }

    /**
     * Reports a new exit after an in-place update. Like the other broadcast helpers, it folds the
     * change into status before sending.
     */
    public final void broadcastEgressChanged(String nodeId, String countryCode) {
        Intent statusIntent = new Intent(STATUS_ACTION);
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra("status", "egress_changed");
        statusIntent.putExtra("error", "");
        statusIntent.putExtra("activeCandidateId", nodeId);
        statusIntent.putExtra("exitCountryCode", countryCode);
        updateStatusFromIntent(statusIntent);
        sendBroadcast(statusIntent);
    }

    /**
     * Stops only if gen is still current. A null reason stops silently; a non-null reason also
     * posts the boot notice and broadcasts the failure.
     */
    public final void onBootConnectFailed(int gen, String reason) {
        synchronized (lock) {
            if (isStale(gen)) {
                return;
            }
            // stopVpn runs first, so "failed" is the last status listeners see.
            stopVpn();
            if (reason != null) {
                postBootNotice(reason);
                broadcastFailed(reason, "", "connect");
            }
        }
    }

    /**
     * Sends "connected" with the candidate, the country and switch reason "connect".
     */
    public final void broadcastConnected(String nodeId, String countryCode) {
        Intent statusIntent = new Intent(STATUS_ACTION);
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra("status", "connected");
        statusIntent.putExtra("error", "");
        statusIntent.putExtra("activeCandidateId", nodeId);
        statusIntent.putExtra("exitCountryCode", countryCode);
        statusIntent.putExtra("switchReason", "connect");
        statusIntent.putExtra("recoveryDurationMs", Math.max(0L, 0L));
        updateStatusFromIntent(statusIntent);
        sendBroadcast(statusIntent);
    }

    /**
     * A null error becomes a default message and a null node becomes "". No exitCountryCode extra
     * is put, so the transition receives null for the country.
     */
    public final void broadcastFailed(String error, String nodeId, String reason) {
        Intent statusIntent = new Intent(STATUS_ACTION);
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra("status", "failed");
        statusIntent.putExtra("error", error == null ? "连接失败" : error);
        statusIntent.putExtra("activeCandidateId", nodeId == null ? "" : nodeId);
        statusIntent.putExtra("switchReason", reason);
        statusIntent.putExtra("recoveryDurationMs", Math.max(0L, 0L));
        updateStatusFromIntent(statusIntent);
        sendBroadcast(statusIntent);
    }

    /**
     * Sends a bare status with its error text and no candidate or country extras.
     */
    public final void broadcastStatus(String message, String error) {
        Intent statusIntent = new Intent(STATUS_ACTION);
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra("status", message);
        statusIntent.putExtra("error", error);
        updateStatusFromIntent(statusIntent);
        sendBroadcast(statusIntent);
    }

    /**
     * Creating a channel that already exists does not replace its importance, so calling this on
     * every status change is allowed. The notification is ongoing and uses low importance.
     */
    public final Notification buildForegroundNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, "ZebraLink 连接", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        Notification.Builder builder =
                new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("ZebraLink")
                        .setContentText(message)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            launch = new Intent(this, StateSinkActivity.class);
        }
        builder.setContentIntent(
                PendingIntent.getActivity(
                        this,
                        0,
                        launch,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE));
        builder.setOngoing(true);
        return builder.build();
    }

    public final void deleteLegacyConfig() {
        // Removes configuration.json from app files on every stop. A failed delete is only logged.
        File legacyConfig = new File(getFilesDir(), "configuration.json");
        if (legacyConfig.exists() && !legacyConfig.delete()) {
            Log.w(TAG, "Unable to remove legacy configuration file");
        }
    }

    /** 无参数启动时保留现有连接，没有连接才停止服务。 */
    public final void stopServiceIfIdle() {
        boolean shouldKeep;
        synchronized (lock) {
            // The tunnel is kept only if this instance is current and no stop was requested.
            shouldKeep = current == this && !stopRequested;
        }
        // startForeground is attempted on both paths before any stop. The text reflects whether
        // the tunnel is kept and connected, kept and still connecting, or absent.
        try {
            startForeground(
                    NOTIFICATION_ID,
                    buildForegroundNotification(shouldKeep ? (connected ? "已连接" : "正在连接") : "未连接"));
        } catch (RuntimeException e) {
            // Android may reject startForeground for a start without parameters.
            Log.w(TAG, "startForeground rejected while ignoring a start without parameters", e);
        }
        if (shouldKeep) {
            Log.w(TAG, "Start without connection parameters ignored; current tunnel kept");
            return;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** What applyConnectionUpdate did with the running tunnel. */
    public enum ConnectionUpdateOutcome {
        /**
         * UPDATED means the core applied the change and the service took the new pool, direction
         * and country. SUPERSEDED means a stop or a newer connect intervened. RESTART_REQUIRED and
         * NO_LIVE_TUNNEL reflect what the core reported. KEPT_OLD_POOLS covers a timeout, a cancel
         * or an unreachable line. NOT_APPLIED covers bad input or any other refusal.
         */
        UPDATED, SUPERSEDED, RESTART_REQUIRED, NO_LIVE_TUNNEL, KEPT_OLD_POOLS, NOT_APPLIED
    }

    /** The status the service keeps for the screen. */
    public static VpnUiSnapshot uiSnapshot() {
        return status;
    }

    /** Stops the current service's tunnel, if there is one. */
    public static void stopActiveTunnel() {
        // Reads current once into a local, so a concurrent clear between the check and the call
        // cannot cause a null dereference.
        DaguoVpnService service = current;
        if (service != null) {
            service.stopVpn();
        }
    }

    /**
     * Switches the running runtime to mode ("rule" or "global") without a restart. Throws when
     * there is no running runtime or the core refuses, so the caller does not save the mode.
     */
    public static void applyRouteMode(String mode) {
        DaguoVpnService service = current;
        if (service == null) {
            throw new IllegalStateException("ZebraCore 路由模式切换失败");
        }
        // Under lock, the runtime cannot be closed between the null check and setRouteMode.
        // routeMode is recorded only if setRouteMode returns without throwing.
        synchronized (service.lock) {
            ZebraCoreRuntime active = service.runtime;
            if (active == null) {
                throw new IllegalStateException("ZebraCore 路由模式切换失败");
            }
            active.setRouteMode(mode);
            service.routeMode = mode;
        }
    }

    /** The current service's throttled refreshDisplay. */
    public static void refreshDisplayFromKernelIfStale() {
        DaguoVpnService service = current;
        if (service != null) {
            service.refreshDisplay();
        }
    }

    /**
     * Updates the running tunnel in place from new connect extras (connectUri, smartPool,
     * directionLineIds, expectedCountryCode) within budgetMs: a DelayedFlagTask cancels the update
     * at the deadline, and the core then keeps the old line. The service takes the new pool,
     * direction and country only once the core applied them.
     */
    public static ConnectionUpdateOutcome applyConnectionUpdate(Intent intent, long budgetMs) {
        DaguoVpnService service = current;
        if (service == null) {
            return ConnectionUpdateOutcome.NO_LIVE_TUNNEL;
        }
        ZebraCoreRuntime active;
        int gen;
        String route;
        // generation and routeMode are captured under lock. gen is compared after the update to
        // detect a stop or reconnect that happened meanwhile.
        synchronized (service.lock) {
            active = service.runtime;
            if (!service.connected || active == null) {
                return ConnectionUpdateOutcome.NO_LIVE_TUNNEL;
            }
            gen = service.generation;
            route = service.routeMode;
        }
        String uri = intent.getStringExtra("connectUri");
        File ruleFile = DaguoRuleSet.resolveActiveRulePackage(service);
        if (uri == null || uri.isEmpty() || ruleFile == null) {
            return ConnectionUpdateOutcome.NOT_APPLIED;
        }
        // The new pool, direction and country are parsed into locals only. Service fields change
        // after the core reports success.
        SmartRoutingConfig pool = parseSmartPool(intent.getStringExtra("smartPool"));
        Set<String> direction = Collections.unmodifiableSet(
                parseStringSet(intent.getStringExtra("directionLineIds"), "方向分组"));
        String rawCountry = intent.getStringExtra("expectedCountryCode");
        String normalizedCountry = rawCountry == null ? "" : rawCountry.trim().toUpperCase(Locale.US);
        // Uses the same two-letter rule as onStartCommand. Any other value means no exit country
        // constraint.
        String country = normalizedCountry.matches("^[A-Z]{2}$") ? normalizedCountry : "";
        String smartPoolJson = pool.rawJson == null || pool.rawJson.trim().isEmpty() ? "{}" : pool.rawJson;
        String configJson;
        try {
            configJson = buildConfigJson(route, ruleFile.getAbsolutePath(), direction, country);
        } catch (JSONException e) {
            return ConnectionUpdateOutcome.NOT_APPLIED;
        }

        AtomicBoolean timedOut = new AtomicBoolean(false);
        long cancellation = ZebraCoreRuntime.newStartCancellation();
        Thread watchdog = new Thread(
                new DelayedFlagTask(Math.max(0L, budgetMs), timedOut, cancellation), "zebracore-update-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        ConnectCandidateResult result;
        try {
            result = active.updateConnection(cancellation, uri, smartPoolJson, configJson);
        } finally {
            // Runs whether the update returned or threw: the watchdog is interrupted and the
            // cancellation handle is released.
            watchdog.interrupt();
            ZebraCoreRuntime.releaseStartCancellation(cancellation);
        }

        synchronized (service.lock) {
            // A stop or a newer connect during the update owns the tunnel now.
            if (service.isStale(gen) || service.runtime != active) {
                return ConnectionUpdateOutcome.SUPERSEDED;
            }
            if (!result.ok) {
                Log.w(TAG, "in-place connection update not applied: " + result.reason);
                if ("restart_required".equals(result.reason)) {
                    return ConnectionUpdateOutcome.RESTART_REQUIRED;
                }
                if ("not_running".equals(result.reason)) {
                    return ConnectionUpdateOutcome.NO_LIVE_TUNNEL;
                }
                // A new line that could not be reached in time leaves the core on the old one.
                if (timedOut.get() || "cancelled".equals(result.reason) || "unreachable".equals(result.reason)) {
                    return ConnectionUpdateOutcome.KEPT_OLD_POOLS;
                }
                return ConnectionUpdateOutcome.NOT_APPLIED;
            }
            // The new settings are committed under lock in one step, together with the new
            // candidate, and then broadcast as an egress change.
            service.applySmartPoolPolicy(pool);
            service.directionLineIds = direction;
            service.expectedCountry = country;
            service.activeCandidateId = result.candidateId;
            service.broadcastEgressChanged(result.candidateId, result.countryCode);
        }
        return ConnectionUpdateOutcome.UPDATED;
    }
}
