package com.torbeno.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Object appStateLock = new Object();

    private ApiClient api;
    private SharedPreferences preferences;

    private volatile JSONObject appState;
    private volatile String sessionToken = "";
    private String selectedLineId = "";
    private final Handler realtimeHandler = new Handler(Looper.getMainLooper());
    private long connectedSinceMs = 0;
    private long lastTrafficBytes = -1;
    private long lastRxBytes = -1;
    private long lastTxBytes = -1;
    private long lastTrafficAtMs = 0;
    private long sessionBaseTrafficBytes = -1;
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
    private final Map<String, Integer> localPingMs = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> localPingStatus = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> localProbeDurationMs = new ConcurrentHashMap<String, Integer>();
    // 连接期间被动采样到的峰值下行（Mbps）与对应线路。
    private volatile double peakDownMbps = 0;
    private volatile String peakDownLineId = "";
    // 被动吞吐采样窗口的累计字节与起始时刻。
    private volatile long goodputBytes = 0;
    private volatile long goodputStartedAt = 0;
    private volatile int goodputSamples = 0;
    // 延迟测量代次：每次新测量递增，旧代次的回调丢弃结果。
    private final AtomicInteger pingGeneration = new AtomicInteger(0);
    private final AtomicInteger pingPending = new AtomicInteger(0);

    private static final class ProbeResult {
        final boolean ok;
        final int latencyMs;
        final int durationMs;
        final String status;

        private ProbeResult(boolean ok, int latencyMs, int durationMs, String status) {
            this.ok = ok;
            this.latencyMs = latencyMs;
            // The duration is clamped to 0 or more. Success uses the latency as its duration, and
            // failure reports latency -1.
            this.durationMs = Math.max(0, durationMs);
            this.status = status;
        }

        static ProbeResult success(int latencyMs) {
            return new ProbeResult(true, latencyMs, latencyMs, "success");
        }

        static ProbeResult failure(String status, int durationMs) {
            return new ProbeResult(false, -1, durationMs, status);
        }
    }

    private static final class LatencyTarget {
        final String host;
        final int port;

        LatencyTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    // 按国家聚合各线路的最低本地延迟并排序，返回国家代码到排名的映射；
    // 延迟相同的国家按首次出现的顺序排列。
    private Map<String, Integer> countryRankMap(JSONArray source) {
        final Map<String, Integer> bestPing = new HashMap<String, Integer>();
        final Map<String, Integer> firstIndex = new HashMap<String, Integer>();
        List<String> countries = new ArrayList<String>();
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject line = source.optJSONObject(index);
            if (line == null) continue;
            String country = lineCountryCode(line);
            if (country.isEmpty()) continue;
            // The first index is the raw array position, including skipped entries, and is used
            // only to break ties.
            if (!firstIndex.containsKey(country)) {
                firstIndex.put(country, index);
                countries.add(country);
            }
            Integer local = localPingMs.get(line.optString("id", ""));
            // A missing or non-positive local ping counts as Integer.MAX_VALUE, so untested
            // countries rank after every tested one. Example: JP 80 ms, HK untested, SG 40 ms, JP
            // 30 ms gives JP 0, SG 1, HK 2.
            int ping = local != null && local.intValue() > 0 ? local.intValue() : Integer.MAX_VALUE;
            bestPing.put(country, Math.min(bestPing.getOrDefault(country, Integer.MAX_VALUE).intValue(), ping));
        }
        Collections.sort(countries, (left, right) -> {
            int compare = Integer.compare(bestPing.getOrDefault(left, Integer.MAX_VALUE),
                    bestPing.getOrDefault(right, Integer.MAX_VALUE));
            if (compare != 0) return compare;
            return Integer.compare(firstIndex.getOrDefault(left, Integer.MAX_VALUE),
                    firstIndex.getOrDefault(right, Integer.MAX_VALUE));
        });
        Map<String, Integer> ranks = new HashMap<String, Integer>();
        for (int rank = 0; rank < countries.size(); rank += 1) {
            ranks.put(countries.get(rank), rank);
        }
        return ranks;
    }

    private JSONObject appPayloadForUi() {
        return sanitizeAppPayload(appState);
    }

    private void persistAppSnapshot() {
        try {
            synchronized (appStateLock) {
                // A snapshot is written only for a signed-in state that has a user object.
                if (sessionToken.isEmpty() || appState == null || appState.optJSONObject("user") == null) return;
                JSONObject snapshot = sanitizeAppPayload(appState);
                // Connection data is dropped entirely from the cache, not only sanitized.
                snapshot.remove("connection");
                preferences.edit().putString("cachedAppSnapshot.v1", snapshot.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    private JSONObject readCachedAppSnapshot() {
        try {
            String text = preferences.getString("cachedAppSnapshot.v1", "");
            if (text == null || text.isEmpty()) return null;
            JSONObject snapshot = new JSONObject(text);
            // A cache without a user object is treated as absent.
            return snapshot.optJSONObject("user") == null ? null : snapshot;
        } catch (Exception ignored) {
            return null;
        }
    }

    private JSONObject sanitizeAppPayload(JSONObject raw) {
        try {
            // The toString round trip makes a deep copy, so the edits below never touch appState.
            // Any failure returns an empty object.
            JSONObject payload = raw == null ? new JSONObject() : new JSONObject(raw.toString());
            JSONObject user = payload.optJSONObject("user");
            if (user != null) {
                user.remove("dedicated");
            }
            JSONObject commerce = payload.optJSONObject("commerce");
            if (commerce != null) {
                commerce.remove("dedicatedProducts");
            }
            JSONObject connection = payload.optJSONObject("connection");
            if (connection != null) {
                JSONArray source = connection.optJSONArray("lines");
                connection.put("lines", linesForUi(source == null ? new JSONArray() : source));
                connection.remove("uriProfile");
                connection.remove("connectUri");
            }
            return payload;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private String userEmail() {
        // appState is read once into a local so the null check and later reads see the same
        // object.
        JSONObject state = appState;
        JSONObject user = state == null ? null : state.optJSONObject("user");
        String email = user == null ? "" : user.optString("email", "");
        String name = user == null ? "" : user.optString("name", "");
        // Prefers email, then name, then the empty string.
        return !email.isEmpty() ? email : (!name.isEmpty() ? name : "");
    }


    public void readUsageFromAppState() {
        JSONObject state = appState;
        JSONObject user = state == null ? null : state.optJSONObject("user");
        applyUsagePayload(user == null ? null : user.optJSONObject("usage"));
    }

    public void refreshAppUsageQuietly() {
        if (sessionToken.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is captured at the start, and the response is discarded if the session
                // changed during the request.
                String token = sessionToken;
                if (token.isEmpty()) return;
                try {
                    JSONObject response = api.appUsage(token);
                    synchronized (appStateLock) {
                        if (!token.equals(sessionToken)) return;
                        applyUsagePayload(response);
                    }
                    sendState("app", "");
                } catch (Exception ignored) {
                    if (!token.equals(sessionToken)) return;
                    usageReliable = false;
                    sendState("app", "");
                }
            }
        }, "daguo-app-usage").start();
    }

    private void applyUsagePayload(JSONObject payload) {
        // A null payload resets every usage field to its placeholder.
        if (payload == null) {
            usageReliable = false;
            monthlyUsed = "--";
            remainingTraffic = "--";
            usageUpdatedAt = "";
            usageResetText = "--";
            usageResetAt = "";
            latestUsagePayload = null;
            return;
        }
        latestUsagePayload = payload;
        usageReliable = payload.optBoolean("reliable", false);
        usageUpdatedAt = payload.optString("updatedAt", "");
        JSONObject usage = payload.optJSONObject("usage");
        JSONObject remaining = payload.optJSONObject("remaining");
        JSONObject reset = payload.optJSONObject("reset");
        // Used and remaining traffic are shown only when the payload says it is reliable. The
        // reset text is shown either way.
        monthlyUsed = usageReliable && usage != null ? usage.optString("totalHuman", "--") : "--";
        remainingTraffic = usageReliable && remaining != null ? remaining.optString("human", "--") : "--";
        usageResetText = reset != null ? reset.optString("text", "--") : "--";
        usageResetAt = reset != null ? reset.optString("resetAt", "") : "";
    }

    // CDN 入口线路显示云端下发的参考延迟，其余线路显示本地实测延迟。
    private String pingText(JSONObject line) {
        if (isCdnEntryLine(line)) {
            int value = line.optInt("pingMs", 0);
            return value > 0 ? value + " ms" : "-- ms";
        }
        Integer local = localPingMs.get(line.optString("id", ""));
        int value = local == null ? 0 : local.intValue();
        return value <= 0 ? "-- ms" : value + " ms";
    }

    private String localStatusText(JSONObject line) {
        if (isCdnEntryLine(line) && line.optInt("pingMs", 0) > 0) return "云端参考";
        String status = localPingStatus.get(line.optString("id", ""));
        if ("good".equals(status)) return "正常";
        if ("testing".equals(status)) return "测速中";
        // Any other non-empty status, such as "invalid_target", counts as abnormal.
        if (status != null && !status.isEmpty()) return "异常";
        return "待测";
    }

    private boolean isCdnEntryLine(JSONObject line) {
        if (line != null && line.optBoolean("cdnEnabled", false)) return true;
        String protocol = line == null ? "" : line.optString("protocol", "").toLowerCase(Locale.US);
        String connectUri = line == null ? "" : line.optString("connectUri", "").toLowerCase(Locale.US);
        String endpoint = line == null ? "" : line.optString("endpoint", "").toLowerCase(Locale.US);
        // A null line yields empty strings here, so the result is false.
        return protocol.contains("ws") && (connectUri.contains("cdn") || endpoint.contains("cdn"));
    }

    private String fallbackLineName(int index) {
        if (index == 1) return "东京 01";
        if (index == 2) return "新加坡 01";
        if (index == 3) return "备用 01";
        // Index 0 and any unlisted index fall back to the Hong Kong name.
        return "香港 01";
    }

    private String fallbackRegion(int index) {
        if (index == 1) return "日本";
        if (index == 2) return "新加坡";
        if (index == 3) return "Ping 未测";
        return "香港";
    }

    private int systemBarHeight(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        // Returns 0 when the system does not define the dimension.
        if (id <= 0) return 0;
        return getResources().getDimensionPixelSize(id);
    }

    public void startRealtimeUpdates() {
        // Removing pending callbacks first keeps repeated calls from stacking ticks.
        realtimeHandler.removeCallbacks(realtimeTick);
        updateRealtimeFields();
        realtimeHandler.postDelayed(realtimeTick, 1000);
    }

    /**
     * The baselines are reset so the next session does not compute speed or usage against old
     * counters. The peak goodput fields are left untouched.
     */
    public void stopRealtimeUpdates() {
        realtimeHandler.removeCallbacks(realtimeTick);
        connectedSinceMs = 0;
        lastTrafficBytes = -1;
        lastRxBytes = -1;
        lastTxBytes = -1;
        lastTrafficAtMs = 0;
        sessionBaseTrafficBytes = -1;
        realtimeSpeed = "--";
        realtimeDownloadSpeed = "0 B/s";
        realtimeUploadSpeed = "0 B/s";
        connectedDuration = "00:00:00";
        sessionUsed = "0 B";
    }

    public void updateRealtimeFields() {
        long now = System.currentTimeMillis();
        if (connectedSinceMs > 0) {
            long seconds = Math.max(0, (now - connectedSinceMs) / 1000);
            connectedDuration = formatDuration(seconds);
        }
        long trafficBytes = currentTrafficBytes();
        long rxBytes = currentRxBytes();
        long txBytes = currentTxBytes();
        // TrafficStats returns -1 when per-UID counters are unsupported. All traffic fields then
        // show "--" and the previous sample is kept.
        if (trafficBytes < 0) {
            realtimeSpeed = "--";
            realtimeDownloadSpeed = "--";
            realtimeUploadSpeed = "--";
            sessionUsed = "--";
        } else {
            if (sessionBaseTrafficBytes >= 0) {
                long used = Math.max(0, trafficBytes - sessionBaseTrafficBytes);
                sessionUsed = formatBytesValue(used);
            }
            // Speed needs an earlier sample and a clock that moved forward. Negative deltas, for
            // example after a counter reset, are clamped to 0.
            if (lastTrafficBytes >= 0 && lastTrafficAtMs > 0 && now > lastTrafficAtMs) {
                long deltaMs = now - lastTrafficAtMs;
                long deltaBytes = Math.max(0, trafficBytes - lastTrafficBytes);
                double bytesPerSecond = deltaBytes * 1000.0 / deltaMs;
                realtimeSpeed = formatSpeed(bytesPerSecond);
                if (lastRxBytes >= 0 && rxBytes >= 0) {
                    long rxDelta = Math.max(0, rxBytes - lastRxBytes);
                    realtimeDownloadSpeed = formatSpeed(rxDelta * 1000.0 / deltaMs);
                    // 下行吞吐采样：采样间隔过短或过长都丢弃；窗口累计达到 256KB 时计算一次吞吐并更新峰值，
                    // 窗口超过 60 秒仍未达到阈值则重新开始。
                    if (deltaMs >= 500 && deltaMs <= 30000) {
                        long intervalRx = Math.max(0L, rxBytes - lastRxBytes);
                        // The window starts at the previous sample time, so the interval just
                        // measured falls inside it.
                        if (goodputStartedAt <= 0) goodputStartedAt = lastTrafficAtMs;
                        goodputBytes += intervalRx;
                        long windowMs = now - goodputStartedAt;
                        if (goodputBytes >= 256L * 1024L && windowMs > 0) {
                            double mbps = goodputBytes * 8.0 / 1_000_000.0 / (windowMs / 1000.0);
                            // Only values between 0 and 1000 Mbps are counted. Any completed
                            // window still resets, even when its value is rejected.
                            if (mbps > 0 && mbps < 1000) {
                                goodputSamples += 1;
                                if (mbps > peakDownMbps) {
                                    peakDownMbps = mbps;
                                    peakDownLineId = selectedLineId;
                                }
                            }
                            goodputBytes = 0;
                            goodputStartedAt = now;
                        } else if (windowMs > 60000) {
                            goodputBytes = 0;
                            goodputStartedAt = now;
                        }
                    }
                }
                if (lastTxBytes >= 0 && txBytes >= 0) {
                    long txDelta = Math.max(0, txBytes - lastTxBytes);
                    realtimeUploadSpeed = formatSpeed(txDelta * 1000.0 / deltaMs);
                }
            }
            lastTrafficBytes = trafficBytes;
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
            lastTrafficAtMs = now;
        }
    }

    public long currentTrafficBytes() {
        long rxBytes = currentRxBytes();
        long txBytes = currentTxBytes();
        // Returns -1 if either direction is unavailable, so a partial total is never reported.
        if (rxBytes == -1 || txBytes == -1) return -1;
        return Math.max(0, rxBytes) + Math.max(0, txBytes);
    }

    private long currentRxBytes() {
        long rxBytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
        return rxBytes == -1 ? -1 : Math.max(0, rxBytes);
    }

    private long currentTxBytes() {
        long txBytes = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
        return txBytes == -1 ? -1 : Math.max(0, txBytes);
    }

    private String formatBytesValue(long value) {
        double bytes = Math.max(0, value);
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes = bytes / 1024;
            unit++;
        }
        // Whole bytes never get a decimal. Example: 1536 gives "1.5 KB" and 10240 gives "10 KB".
        // TB is the largest unit.
        if (unit == 0) return String.format(Locale.US, "%.0f %s", bytes, units[unit]);
        if (bytes >= 10) return String.format(Locale.US, "%.0f %s", bytes, units[unit]);
        return String.format(Locale.US, "%.1f %s", bytes, units[unit]);
    }

    private String formatDuration(long seconds) {
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        // Hours do not wrap at 24, so 90061 s gives "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    private String formatSpeed(double bytesPerSecond) {
        // Example: 1572864 B/s gives "1.50 MB/s".
        if (bytesPerSecond < 1024) return String.format(Locale.US, "%.0f B/s", bytesPerSecond);
        if (bytesPerSecond < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024);
        return String.format(Locale.US, "%.2f MB/s", bytesPerSecond / 1024 / 1024);
    }

    public void measureLineLatencies() {
        final JSONArray source = lines();
        // The generation is bumped before the empty check, so even an empty line list makes
        // results from probes still in flight get dropped.
        final int generation = pingGeneration.incrementAndGet();
        if (source.length() == 0) return;
        int pending = 0;
        // This first pass marks lines as testing and counts them, so pingPending holds the full
        // count before any probe thread starts. Otherwise a fast probe could bring it to zero
        // early.
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject line = source.optJSONObject(index);
            if (line == null) continue;
            String id = line.optString("id", "");
            String connectUri = line.optString("connectUri", "");
            if (id.isEmpty() || connectUri.isEmpty()) continue;
            // CDN and relay lines are never probed locally. Their old local results are cleared so
            // display falls back to the cloud pingMs.
            if (isCdnEntryLine(line) || connectUri.contains("#zebralink-relay=")) {
                localPingMs.remove(id);
                localPingStatus.remove(id);
                localProbeDurationMs.remove(id);
            } else {
                localPingStatus.put(id, "testing");
                pending += 1;
            }
        }
        pingPending.set(pending);
        sendState("app", "");
        if (pending == 0) return;
        for (int index = 0; index < source.length(); index += 1) {
            final JSONObject line = source.optJSONObject(index);
            if (line == null) continue;
            final String id = line.optString("id", "");
            final String connectUri = line.optString("connectUri", "");
            // This skip test must match the first pass exactly, or pingPending will never reach
            // zero or will reach it too soon.
            if (id.isEmpty() || connectUri.isEmpty() || isCdnEntryLine(line) || connectUri.contains("#zebralink-relay=")) continue;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ProbeResult result;
                    LatencyTarget target = parseLatencyTarget(connectUri);
                    if (target == null) {
                        result = ProbeResult.failure("invalid_target", 0);
                    } else {
                        result = tcpProbe(target.host, target.port, 3000);
                    }
                    // A stale probe returns without decrementing pingPending, because the newer
                    // measurement has already reset the counter for its own probes.
                    if (generation != pingGeneration.get()) return;
                    localProbeDurationMs.put(id, result.durationMs);
                    if (result.ok) {
                        localPingMs.put(id, result.latencyMs);
                        localPingStatus.put(id, "good");
                    } else {
                        localPingMs.remove(id);
                        localPingStatus.put(id, result.status);
                    }
                    // The decrement comes after the map writes, so whichever thread sees zero
                    // reports a complete set. reportLocalLatencies and maybeRunSpeedTest then run
                    // on that probe thread, not the UI thread.
                    final boolean last = pingPending.decrementAndGet() == 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            autoSelectFastestLineIfNeeded();
                            sendState("app", "");
                        }
                    });
                    if (last) {
                        reportLocalLatencies();
                        maybeRunSpeedTest();
                    }
                }
            }, "daguo-ping-" + id).start();
        }
    }

    // 当天（按本地日期）是否已记录过测速
    private boolean speedTestDoneToday() {
        // The local calendar date is compared as yyyy-MM-dd. If nothing has been stored, the empty
        // default never matches.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()).equals(preferences.getString("lastSpeedTestDay", ""));
    }

    // 是否处于已验证的 Wi-Fi 网络；查询异常时按非 Wi-Fi 处理
    private boolean onWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                // Only a validated Wi-Fi network counts. Any exception counts as not on Wi-Fi.
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

}
