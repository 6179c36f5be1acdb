package com.torbeno.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.webkit.JavascriptInterface;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "DaguoMain";

    private ApiClient api;
    private SharedPreferences preferences;
    private WebSystemBars webSystemBars;
    private volatile String sessionToken = "";
    private String selectedLineId = "";
    private String activeCandidateId = "";
    private String verifiedExitCountryCode = "";
    private long connectionAttemptStartedAt = 0L;
    private boolean connected = false;
    private boolean vpnStarting = false;
    private volatile boolean webReady = false;
    private volatile int pageGeneration = 0;
    private boolean autoSelectFastestLine = false;
    private final Map<String, Integer> localPingMs = new ConcurrentHashMap<>();
    private final Map<String, String> localPingStatus = new ConcurrentHashMap<>();
    private final Map<String, Integer> localProbeDurationMs = new ConcurrentHashMap<>();

    private static final double PROBE_REPORT_INTERVAL_MS = 5 * 60 * 1000.0;
    private volatile long lastProbeReportAt = 0L;

    // Downlink throughput accumulator, reported and reset with the periodic probe report.
    private static final int GOODPUT_MIN_BYTES = 256 * 1024;
    private volatile double peakDownMbps = 0.0; // peak observed since the last report
    private volatile String peakDownLineId = "";
    private volatile long goodputBytes = 0L;
    private volatile long goodputStartedAt = 0L;
    private volatile int  goodputSamples = 0;

    // Active speed test: pull ~8MB from Cloudflare, at most once per local day, Wi-Fi only, opt-out.
    private volatile boolean speedTestRunning = false;
    /**
     * Runs at most one test at a time, only while connected, on Wi-Fi and with the
     * "speedTestEnabled" preference not turned off (it defaults to on).
     */
    private void maybeRunSpeedTest() {
        if (speedTestRunning || !connected || !preferences.getBoolean("speedTestEnabled", true)) return;
        if (!onWifi()) return;                               // never on cellular
        if (speedTestDoneToday()) return;                    // at most once per local day
        // The line is captured before the thread starts, so a later line change cannot be credited
        // with this result.
        final String lineId = selectedLineId;
        if (lineId == null || lineId.isEmpty()) return;
        speedTestRunning = true;
        new Thread(new Runnable() { public void run() {
            double mbps = 0.0;
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL("https://speed.cloudflare.com/__down?bytes=8000000").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                long start = System.currentTimeMillis(), bytes = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[32768]; int read;
                    while ((read = input.read(buffer)) > 0) {
                        bytes += read;
                        // Bytes read before the 20 s cap still count, so a slow link yields a
                        // shorter but still valid sample.
                        if (System.currentTimeMillis() - start > 20000) break; // hard cap ~20s
                    }
                }
                long ms = System.currentTimeMillis() - start;
                // Needs at least 1 s and 2,000,000 bytes, otherwise mbps stays 0 and nothing is
                // sent. Example: 8,000,000 bytes in 4,000 ms gives 64,000,000 bits / 4 s = 16.0
                // Mbps.
                if (ms >= 1000 && bytes >= 2_000_000) mbps = (bytes * 8.0) / ((double) ms / 1000.0) / 1_000_000.0;
            } catch (Exception ignored) { }
            // Results of 1000 Mbps or more are dropped. The day is marked only after a report call
            // returns, so a failed run can be retried later the same day.
            if (mbps > 0 && mbps < 1000) {
                try {
                    JSONArray throughput = new JSONArray().put(new JSONObject().put("lineId", lineId)
                            .put("peakMbps", Math.round(mbps * 10.0) / 10.0).put("source", "speedtest"));
                    api.reportProbe(new JSONArray(), throughput);
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    preferences.edit().putString("lastSpeedTestDay", today).apply();
                } catch (Exception ignored) { /* not marked done, so a later call may run it again */ }
            }
            // Reached on every path that ends in an Exception, so a failed test does not block
            // later ones.
            speedTestRunning = false;
        }}, "daguo-speedtest").start();
    }

    private void reportLocalLatencies() {
        long now = System.currentTimeMillis();
        // Throttled to one report per 300,000 ms (5 min). The timestamp starts at 0, so the first
        // call always reports.
        if (now - lastProbeReportAt < PROBE_REPORT_INTERVAL_MS) return;
        // Set before the work and the send, so a failed send still waits a full interval.
        lastProbeReportAt = now;
        final JSONArray samples = new JSONArray();
        String networkType = currentNetworkType();
        // Failed probes are reported only when the active policy asks for them.
        boolean includeFailures = SmartPoolPolicy.active().reportFailures;
        // The maps are concurrent, so iterating while probe threads write does not throw, though
        // the view may be partly stale.
        for (Map.Entry<String, String> entry : localPingStatus.entrySet()) {
            String lineId = entry.getKey();
            String status = entry.getValue();
            // Probes still in progress are left for a later report.
            if (lineId == null || lineId.isEmpty() || "testing".equals(status)) continue;
            try {
                Integer latency = localPingMs.get(lineId);
                // A sample counts as a success only with status "good" and a latency of 1 to
                // 10,000 ms.
                boolean success = "good".equals(status) && latency != null && latency > 0 && latency <= 10000;
                if (!success && !includeFailures) continue;
                String errorKind = success ? "" : normalizeProbeStatus(status);
                JSONObject item = new JSONObject()
                        .put("lineId", lineId)
                        .put("candidateId", lineId)
                        .put("probeType", "tcp_connect")
                        .put("ok", success)
                        .put("status", success ? "success" : errorKind)
                        .put("durationMs", Math.max(0, localProbeDurationMs.getOrDefault(lineId, 0)))
                        .put("networkType", networkType)
                        .put("appVersion", "0.3.58")
                        .put("switchReason", "periodic_probe");
                if (success) item.put("pingMs", latency);
                samples.put(item);
            } catch (Exception ignored) {
            }
        }
        // Throughput sample: report the accumulated downlink peak, then reset the accumulator.
        final JSONArray throughput = new JSONArray();
        // The accumulator is cleared only when a peak with a line id is reported. A zero peak
        // leaves the byte and sample counters running.
        double outMbps = peakDownMbps;
        if (outMbps > 0 && peakDownLineId != null && !peakDownLineId.isEmpty()) {
            try {
                throughput.put(new JSONObject()
                        .put("lineId", peakDownLineId)
                        .put("peakMbps", Math.round(outMbps * 10.0) / 10.0)
                        .put("goodputSamples", goodputSamples)
                        .put("minBytes", GOODPUT_MIN_BYTES));
            } catch (Exception ignored) {
            }
            peakDownMbps = 0.0;
            peakDownLineId = "";
            goodputSamples = 0;
            goodputBytes = 0L;
            goodputStartedAt = 0L;
        }
        // Nothing is sent when there are neither latency nor throughput samples.
        if (samples.length() == 0 && throughput.length() == 0) return;
        // The upload runs on its own thread so the network call never blocks the caller.
        new Thread(new Runnable() {
            public void run() {
                try {
                    api.reportProbe(samples, throughput);
                } catch (Exception ignored) {
                    // Probe reports are opportunistic; failures are ignored.
                }
            }
        }, "daguo-probe-report").start();
    }

    private void reportConnectionProbe(final boolean ok, final String status, final String switchReason, final long connectionDurationMs, final String lineId) {
        // The line is chosen in this order: the explicit lineId, then activeCandidateId, then
        // selectedLineId. With none of them set, no report is sent.
        final String candidateId = lineId == null || lineId.isEmpty() ? (activeCandidateId.isEmpty() ? selectedLineId : activeCandidateId) : lineId;
        if (candidateId == null || candidateId.isEmpty()) return;
        // Without an explicit duration, a "connect" sample measures from the start of the attempt.
        final long durationMs = connectionDurationMs > 0 ? connectionDurationMs : ("connect".equals(switchReason) && connectionAttemptStartedAt > 0 ? Math.max(0L, System.currentTimeMillis() - connectionAttemptStartedAt) : 0L);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray samples = new JSONArray().put(new JSONObject()
                            .put("lineId", candidateId)
                            .put("candidateId", candidateId)
                            .put("probeType", "proxy_egress")
                            .put("ok", ok)
                            .put("status", normalizeProbeStatus(status))
                            .put("durationMs", durationMs)
                            .put("networkType", currentNetworkType())
                            .put("appVersion", "0.3.58")
                            .put("switchReason", switchReason == null || switchReason.isEmpty() ? "connect" : switchReason)
                            .put("exitCountryCode", verifiedExitCountryCode));
                    api.reportProbe(samples, new JSONArray());
                } catch (Exception ignored) {
                }
            }
        }, "zebralink-egress-report").start();
    }

    @SuppressWarnings("deprecation")
    private String currentNetworkType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return "other";
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                // VPN and unvalidated networks are skipped so the tunnel itself is never reported.
                // The first validated Wi-Fi or cellular network in list order decides the type.
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            }
        } catch (Exception ignored) {
        }
        // This is also the result for other transports such as Ethernet, and for any lookup
        // failure.
        return "other";
    }

    private static String normalizeProbeStatus(String status) {
        // Example: " Conn Reset! " becomes "conn_reset_". Null or blank input gives "unknown", and
        // the result is cut to 48 characters.
        String value = status == null ? "unknown" : status.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
        return value.isEmpty() ? "unknown" : value.substring(0, Math.min(48, value.length()));
    }

    private void autoSelectFastestLineIfNeeded() {
        // Never switches lines while connected or while a connection is starting.
        if (!autoSelectFastestLine || connected || vpnStarting) return;
        JSONArray lines = lines();
        String country = currentCountryPreference();
        String bestId = "";
        int bestLatency = Integer.MAX_VALUE;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null || !lineMatchesCountry(line, country)) continue;
            String lineId = line.optString("id", "");
            Integer latency = localPingMs.get(lineId);
            // Lines without a positive measured latency are ignored. Because the comparison is
            // strict, on a tie the earlier line in the list wins.
            if (!lineId.isEmpty() && latency != null && latency > 0 && latency < bestLatency) {
                bestLatency = latency;
                bestId = lineId;
            }
        }
        if (bestId.isEmpty()) return;
        // Skips the preference write when this line is already the auto pick. A manually chosen
        // line that happens to be fastest is re-marked as "auto".
        if (bestId.equals(selectedLineId) && "auto".equals(preferences.getString("selectedLineSource", ""))) return;
        selectedLineId = bestId;
        preferences.edit().putString("selectedLineId", selectedLineId).putString("selectedLineSource", "auto").apply();
        Log.i(TAG, "Auto selected fastest line " + selectedLineId + " latencyMs=" + bestLatency);
    }

    private LatencyTarget parseLatencyTarget(String shareUrl) {
        try {
            URI uri = new URI(shareUrl);
            String host = uri.getHost();
            int port = uri.getPort();
            String authority = uri.getRawAuthority();
            if ((host == null || host.isEmpty()) && authority != null) {
                int at = authority.lastIndexOf('@');
                String hostPort = at >= 0 ? authority.substring(at + 1) : authority;
                int colon = hostPort.lastIndexOf(':');
                if (colon > 0) {
                    host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
                    // A non-numeric port throws here and the whole parse returns null.
                    port = Integer.parseInt(hostPort.substring(colon + 1));
                } else {
                    host = hostPort;
                }
            }
            if (host == null || host.isEmpty()) return null;
            // A URL without a port gets the scheme default.
            if (port <= 0) {
                port = defaultPortForScheme(uri.getScheme());
            }
            return new LatencyTarget(host, port);
        } catch (Exception ignored) {
            return null;
        }
    }

    private int defaultPortForScheme(String scheme) {
        String normalized = scheme == null ? "" : scheme.toLowerCase(Locale.US);
        if ("hysteria2".equals(normalized)) return 443;
        if ("tuic".equals(normalized)) return 443;
        // Every scheme, known or not, currently yields 443.
        return 443;
    }

    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private int tcpLatencyMs(String host, int port) {
        return tcpLatencyMs(host, port, 3000);
    }

    private int tcpLatencyMs(String host, int port, int timeoutMs) {
        ProbeResult result = tcpProbe(host, port, timeoutMs);
        // -1 means the probe failed. Successful latencies are always at least 1.
        return result.ok ? result.latencyMs : -1;
    }

    private ProbeResult tcpProbe(String host, int port, int timeoutMs) {
        // The timer starts before InetSocketAddress resolves the name, so the measured latency
        // includes the DNS lookup.
        long started = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // Bind to the physical network so the probe measures the real path rather than the tunnel.
            bindSocketToPhysicalNetwork(socket);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Clamped to at least 1 ms, because callers treat 0 or less as "not measured".
            int latency = Math.max(1, (int) (System.currentTimeMillis() - started));
            socket.close();
            return ProbeResult.success(latency);
        } catch (SocketTimeoutException e) {
            return ProbeResult.failure("timeout", (int) (System.currentTimeMillis() - started));
        } catch (UnknownHostException e) {
            return ProbeResult.failure("dns_failed", (int) (System.currentTimeMillis() - started));
        } catch (ConnectException e) {
            return ProbeResult.failure("refused_or_unreachable", (int) (System.currentTimeMillis() - started));
        } catch (SecurityException e) {
            return ProbeResult.failure("network_blocked", (int) (System.currentTimeMillis() - started));
        } catch (Exception e) {
            // Anything not caught above is reported as connect_failed, including a port outside 0
            // to 65535.
            return ProbeResult.failure("connect_failed", (int) (System.currentTimeMillis() - started));
        }
    }

    // Pin a socket to a non-VPN physical network that has internet + validation so that network
    // operations measure the real carrier/Wi-Fi path instead of going through an active VPN.
    // When no candidate is found the socket stays on the default route.
    @SuppressWarnings("deprecation")
    private void bindSocketToPhysicalNetwork(Socket socket) {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return;
            Network best = null;
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                if (caps == null) continue;
                // Skip any VPN-transport network and any network without internet+validation.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Prefer Wi-Fi.
                    network.bindSocket(socket);
                    return;
                }
                // Only the first non-Wi-Fi candidate is kept. A Wi-Fi network found later in the
                // loop still wins.
                if (best == null) best = network; // first other physical network as fallback, keep scanning for Wi-Fi
            }
            if (best != null) {
                best.bindSocket(socket);
            } else {
                // No validated physical network: leave the socket unbound and only log.
                Log.w(TAG, "bindSocketToPhysicalNetwork: no validated physical network, latency probe may run over VPN");
            }
        } catch (Exception e) {
            Log.w(TAG, "bindSocketToPhysicalNetwork failed", e);
        }
    }

    // Returns the value when it lies within [min, max], otherwise the fallback.
    private static long boundedLong(long value, long min, long max, long fallback) {
        // Both bounds are inclusive. Example: boundedLong(0, 1, 60, 30) returns 30, and
        // boundedLong(60, 1, 60, 30) returns 60.
        return value < min || value > max ? fallback : value;
    }

    private static final class LatencyTarget {
        final String host;
        final int port;

        LatencyTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private static final class ProbeResult {
        final boolean ok;
        final int latencyMs;
        final int durationMs;
        final String status;

        private ProbeResult(boolean ok, int latencyMs, int durationMs, String status) {
            this.ok = ok;
            this.latencyMs = latencyMs;
            this.durationMs = Math.max(0, durationMs);
            this.status = status;
        }

        static ProbeResult success(int latencyMs) {
            // For a successful probe the duration equals the connect latency.
            return new ProbeResult(true, latencyMs, latencyMs, "success");
        }

        static ProbeResult failure(String status, int durationMs) {
            // A failure carries latency -1, and its duration is clamped to at least 0 by the
            // constructor.
            return new ProbeResult(false, -1, durationMs, status);
        }
    }

    static final class UpdateArchive {
        final String packageName;
        final long versionCode;
        final Set<String> currentSigners;
        final Set<String> signerLineage;

        UpdateArchive(String packageName, long versionCode, Set<String> currentSigners,
                      Set<String> signerLineage) {
            // A null package name is stored as "".
            this.packageName = packageName == null ? "" : packageName;
            this.versionCode = versionCode;
            this.currentSigners = currentSigners;
            this.signerLineage = signerLineage;
        }
    }

    class Bridge {
        // Page generation captured when the bridge is created; passed to onTrustedPage with each call.
        private final int generation = pageGeneration;

        private Bridge() {}

        @JavascriptInterface public void ready() { onTrustedPage(generation, this::readyOnTrustedPage); }

        private void readyOnTrustedPage() {
            webReady = true;
            if (sessionToken.isEmpty()) sendState("login", ""); else { sendState("loading", "正在刷新配置..."); refreshAccount(); }
        }

        @JavascriptInterface public void login(String email, String password) { onTrustedPage(generation, () -> loginOnTrustedPage(email, password)); }

        private void loginOnTrustedPage(String email, String password) {
            final String loginEmail = email == null ? "" : email.trim();
            final String loginPassword = password == null ? "" : password;
            // The email is trimmed but the password is passed exactly as entered. If either is
            // empty the request stops here, before any network call.
            if (loginEmail.isEmpty() || loginPassword.isEmpty()) { sendState("login", "请填写邮箱和密码"); return; }
            sendState("loading", "正在登录...");
            new Thread(new Runnable() { public void run() {
                try {
                    JSONObject data = api.loginOrRegister(loginEmail, loginPassword);
                    adoptSession(data);
                    // Persists sessionToken, so it has to come after adoptSession. Any exception
                    // in the steps below sends the page back to the login state with the error
                    // message.
                    SecureTokenStore.write(preferences, sessionToken);
                    saveLastLoginEmail(loginEmail);
                    persistAppSnapshot();
                    refreshConnectionConfigQuietly();
                    readUsageFromAppState();
                    selectDefaultLine();
                    enforceAccessState();
                    sendState("app", "");
                    refreshAppUsageQuietly();
                    MainActivity.this.measureLineLatencies();
                } catch (Exception e) { sendState("login", e.getMessage() == null ? "请求失败" : e.getMessage()); }
            }}).start();
        }

        @JavascriptInterface public void refresh() { onTrustedPage(generation, () -> { sendState("loading", "正在刷新配置..."); refreshAccount(); }); }

        @JavascriptInterface public void selectLine(String lineId) { onTrustedPage(generation, () -> selectLineOnTrustedPage(lineId)); }

        private void selectLineOnTrustedPage(String lineId) {
            // A null id is treated as "" and clears both the stored line and its source.
            selectedLineId = lineId == null ? "" : lineId;
            // A manual choice turns off automatic fastest-line selection for this session.
            autoSelectFastestLine = false;
            if (selectedLineId.isEmpty()) preferences.edit().remove("selectedLineId").remove("selectedLineSource").apply();
            else preferences.edit().putString("selectedLineId", selectedLineId).putString("selectedLineSource", "manual").apply();
            sendState("app", "");
            MainActivity.this.measureLineLatencies();
        }

        @JavascriptInterface public void toggleVpn() {
            onTrustedPage(generation, () -> {
                Log.i(TAG, "toggleVpn connected=" + connected + " vpnStarting=" + vpnStarting);
                // A connection that is still starting counts as on, so a tap during startup
                // cancels it.
                if (connected || vpnStarting) {
                    cancelConnectionTimeout();
                    setVpnStarting(false);
                    connected = false;
                    stopVpnService();
                    sendState("app", "");
                } else {
                    // When access is not enabled, no timeout is scheduled and no permission is
                    // requested.
                    if (!accessEnabled()) {
                        disconnectForAccess(accessDisabledReason());
                        return;
                    }
                    // The timeout is armed before the permission request, so an attempt the user
                    // never answers still ends.
                    scheduleConnectionTimeout();
                    setVpnStarting(true);
                    sendState("app", "");
                    requestVpnPermission();
                }
            });
        }

        @JavascriptInterface public void logout() { onTrustedPage(generation, MainActivity.this::logout); }
    }

    private class ShellBridge {
        private final int generation = pageGeneration;

        @JavascriptInterface public void updateSystemBars(String palette) {
            onTrustedPage(generation, () -> { if (webSystemBars != null) webSystemBars.updateAppearance(palette); });
        }
    }

    private class NativeJsonBridge {
        private final int generation = pageGeneration;

        @JavascriptInterface public void postMessage(String message) {
            onTrustedPage(generation, () -> dispatchBridgeMessage(generation, message));
        }
    }

    // Decoded region selection: country preference, line to use, its source, the line to remember
    // and whether the fastest line is picked automatically.
    private static final class RegionSelection {
        final String country;
        final String lineId;
        final String lineSource;
        final String selectedLineId;
        final boolean autoSelectFastestLine;

        RegionSelection(String country, String lineId, String lineSource, String selectedLineId, boolean autoSelectFastestLine) {
            this.country = country;
            this.lineId = lineId;
            this.lineSource = lineSource;
            this.selectedLineId = selectedLineId;
            this.autoSelectFastestLine = autoSelectFastestLine;
        }
    }

}
