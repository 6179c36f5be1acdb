package com.torbeno.cloud;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private ApiClient api;
    private WebView webView;
    private SharedPreferences preferences;
    /**
     * Guards `appState`, `sessionToken` and `lastAppliedAccountRefresh` whenever they are compared
     * or replaced together.
     */
    private final Object appStateLock = new Object();
    private final AtomicInteger accountRefreshSequence = new AtomicInteger();
    private int lastAppliedAccountRefresh = 0;
    /**
     * An empty token is treated everywhere as logged out.
     */
    private volatile String sessionToken = "";
    private volatile JSONObject appState;
    private volatile boolean webReady = false;
    private volatile int pageGeneration = 0;
    /**
     * Maps a pending callback id to the page generation that registered it.
     */
    private final Map<String, Integer> pageCallbacks = new ConcurrentHashMap<>();
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());
    private int refreshGeneration = 0;

    private String copyToClipboard(String text) {
        // A null value is treated as empty and rejected like an empty string.
        String value = text == null ? "" : text;
        if (value.isEmpty()) {
            throw new IllegalArgumentException("复制内容为空");
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            throw new IllegalStateException("剪贴板不可用");
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("ZebraLink", value));
        return "已复制";
    }

    private JSONObject fetchJson(String url) throws Exception {
        return fetchJson(url, false);
    }

    private JSONObject fetchJson(String url, boolean appClient) throws Exception {
        return fetchJson(url, appClient, "GET");
    }

    private JSONObject fetchJson(String path, boolean appClient, String method) throws Exception {
        // Default timeouts are 8000 ms to connect and 12000 ms to read.
        return fetchJson(path, appClient, method, 8000, 12000);
    }

    private JSONObject fetchJson(String path, boolean appClient, String method, int connectTimeout, int readTimeout) throws Exception {
        // Only idempotent requests are retried against the next candidate URL.
        boolean safeMethod = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
        Exception last = null;
        for (String option : AppConfig.candidateApiUrls(path)) {
            try {
                return fetchJsonOnce(option, appClient, method, connectTimeout, readTimeout);
            } catch (Exception error) {
                last = error;
                Log.w("DaguoMain", "fetchJson failed via " + option, error);
                // A non-idempotent request that failed may already have reached the server, so it
                // is not replayed on another URL.
                if (!safeMethod) {
                    break;
                }
            }
        }
        // The last failure is rethrown. The IOException below is only reached when there is no
        // candidate URL at all.
        if (last != null) {
            throw last;
        }
        throw new IOException("No API URL available");
    }

    private JSONObject fetchJsonOnce(
        String url,
        boolean appClient,
        String method,
        int connectTimeout,
        int readTimeout
    ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Length", "0");
        }
        if (appClient) {
            connection.setRequestProperty("X-VPN01-Platform", "android");
            connection.setRequestProperty("X-VPN01-App-Token", "APP_CLIENT_TOKEN_PLACEHOLDER");
            connection.setRequestProperty("X-VPN01-App-Version", "0.3.58");
        }
        // An empty POST body is sent by opening and closing the output stream, matching the
        // Content-Length of 0 set above.
        if ("POST".equals(method)) {
            connection.getOutputStream().close();
        }
        // For an error status `getInputStream` throws, which counts as a failure in the retry
        // loop.
        try (InputStream inputStream = connection.getInputStream()) {
            return new JSONObject(new String(readAll(inputStream), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private boolean probeDohJson(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(4000);
            connection.setRequestProperty("Accept", "application/dns-json, application/json");
            connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            try (InputStream inputStream = connection.getInputStream()) {
                JSONObject data = new JSONObject(new String(readAll(inputStream), StandardCharsets.UTF_8));
                // A response without "Status" defaults to 1, so it only passes if it carries an
                // "Answer". Any exception counts as a failed probe.
                return data.optInt("Status", 1) == 0 || data.has("Answer");
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Reads the stream to the end and closes it. */
    private static byte[] readAll(InputStream inputStream) throws Exception {
        try (InputStream input = inputStream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            // `read` returns -1 only at end of stream. A zero-length read keeps looping.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Streams the update package to disk without holding it in memory.
     *
     * <p>Range requests make interrupted downloads resumable, so a dropped connection
     * does not throw away the bytes already on disk.
     */
    private void downloadToFile(String url, File target) throws Exception {
        // A stale target is removed first, because `renameTo` may fail when the destination
        // exists.
        target.delete();
        File partial = new File(target.getPath() + ".part");
        String[] candidates = AppConfig.candidateApiUrls(url);
        Exception last = null;
        // This gives up to 4 passes over every candidate URL and route. The partial file persists
        // across all of them, so each retry resumes where the last one stopped.
        for (int cycle = 0; cycle < 4; cycle++) {
            for (String option : candidates) {
                for (Proxy route : downloadRoutes()) {
                    long before = partial.isFile() ? partial.length() : 0L;
                    try {
                        downloadChunk(option, partial, route);
                        if (!partial.renameTo(target)) {
                            throw new IOException("更新包写入失败");
                        }
                        return;
                    } catch (Exception error) {
                        last = error;
                        long after = partial.isFile() ? partial.length() : 0L;
                        // Keep whatever arrived so the next attempt can resume.
                        Log.w("DaguoMain", "download failed via " + option
                            + " route=system"
                            + " partial=" + before + "->" + after, error);
                    }
                }
            }
        }
        // All attempts failed: discard the partial file.
        partial.delete();
        String detail = last == null ? "没有可用的下载地址" : describeDownloadError(last);
        throw new IOException("更新包下载失败：" + detail);
    }

    /** Routes tried for each download attempt. */
    private Proxy[] downloadRoutes() {
        return new Proxy[] { Proxy.NO_PROXY };
    }

    /**
     * Fetches the package in a single attempt with finite timeouts, resuming from the
     * partial file when it already holds data.
     */
    private void downloadChunk(String url, File partial, Proxy route) throws Exception {
        long resumeFrom = partial.isFile() ? partial.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(route);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(45_000);
        connection.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (resumeFrom > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        }
        try {
            int status = connection.getResponseCode();
            long remaining = parseContentLength(connection.getHeaderField("Content-Length"));
            long total;
            boolean append;
            long received;
            // With 3 MB already on disk and a 206 carrying Content-Length 7 MB, `total` becomes 10
            // MB and counting starts at 3 MB.
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                // Resuming: Content-Length only counts the tail, so report the real total.
                append = true;
                received = resumeFrom;
                total = remaining >= 0 ? resumeFrom + remaining : -1;
            } else if (status == HttpURLConnection.HTTP_OK) {
                append = false;
                received = 0;
                total = remaining;
            } else if (status == 416 && resumeFrom > 0) {
                // The partial file already covers the whole object.
                return;
            } else {
                throw new IOException("HTTP " + status);
            }
            pushUpdateProgress(received, total, "downloading");
            // Since `lastReport` starts at 0, the first chunk is reported at once. After that,
            // progress goes out at most every 800 ms.
            long lastReport = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    received += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 800) {
                        pushUpdateProgress(received, total, "downloading");
                        lastReport = now;
                    }
                }
            }
            // A stream can end cleanly yet short: that is a truncated file, not success.
            if (total > 0 && received != total) {
                throw new IOException("下载中断（已收到 " + (received >> 20) + "/" + (total >> 20) + " MB）");
            }
            pushUpdateProgress(received, total > 0 ? total : received, "downloaded");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns -1 for a missing, blank or non-numeric header, which callers treat as an unknown
     * length.
     */
    private static long parseContentLength(String header) {
        if (header == null || header.trim().isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(header.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String describeDownloadError(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "网络超时";
        }
        if (error instanceof UnknownHostException) {
            return "域名解析失败";
        }
        if (error instanceof ConnectException) {
            return "无法连接更新服务器";
        }
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
            ? error.getClass().getSimpleName()
            : message;
    }

    private String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // `& 0xff` makes each byte unsigned 0–255, so it always prints as two lowercase hex
            // digits. SHA-256's 32 bytes give 64 characters.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private JSONObject errorResult(Exception error) {
        try {
            JSONObject result = new JSONObject()
                .put("ok", false)
                .put("message", error.getMessage() == null ? "请求失败" : error.getMessage());
            if (error instanceof ApiClient.ApiException) {
                result.put("data", ((ApiClient.ApiException) error).body());
            }
            return result;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private void resolveNativeCallback(String callbackId, JSONObject result) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        // `remove` makes each callback fire at most once; an unknown or already resolved id is
        // ignored.
        Integer generation = pageCallbacks.remove(callbackId);
        if (generation == null) {
            return;
        }
        // `JSONObject.quote` turns the id into a JavaScript string literal, so quotes in it cannot
        // break the script. The script also does nothing if the page has no callback table or no
        // entry for the id.
        String script = "window.__DAGUO_NATIVE_CALLBACKS__ && window.__DAGUO_NATIVE_CALLBACKS__["
            + JSONObject.quote(callbackId)
            + "] && window.__DAGUO_NATIVE_CALLBACKS__["
            + JSONObject.quote(callbackId)
            + "](" + result + ");";
        runOnUiThread(() -> {
            // Only deliver to the page that registered the callback.
            if (generation == pageGeneration && webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void refreshAccount() {
        // Each call gets a new generation. The 15 s watchdog only reports a timeout if no later
        // call started and this one has not finished.
        final int generation = ++refreshGeneration;
        connectionHandler.postDelayed(() -> {
            if (generation != refreshGeneration) {
                return;
            }
            Log.w("DaguoMain", "refreshAccount timeout");
            if (appState == null) {
                sendState(sessionToken.isEmpty() ? "login" : "loading", "刷新配置超时，请检查网络后重试");
            } else {
                sendState("app", "配置刷新超时，已使用本地缓存");
            }
        }, 15000L);
        new Thread(() -> {
            try {
                Log.i("DaguoMain", "refreshAccount start");
                refreshAccountSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                // A newer refresh has taken over, so this result is not reported.
                if (generation != refreshGeneration) {
                    return;
                }
                // Moving the generation past `generation` silences this call's pending watchdog.
                refreshGeneration = generation + 1;
                Log.i("DaguoMain", "refreshAccount success lines=" + lines().length());
                sendState("app", "");
                refreshAppUsageQuietly();
                measureLineLatencies();
            } catch (Exception error) {
                if (generation != refreshGeneration) {
                    return;
                }
                refreshGeneration = generation + 1;
                Log.e("DaguoMain", "refreshAccount failed", error);
                if (appState != null) {
                    sendState("app", "");
                } else {
                    sendState(
                        sessionToken.isEmpty() ? "login" : "loading",
                        error.getMessage() == null
                            ? "配置刷新失败，请检查网络后重试"
                            : error.getMessage()
                    );
                }
            }
        }).start();
    }

    public void refreshConnectionConfigQuietly() {
        String token = sessionToken;
        JSONObject app = appState;
        if (token.isEmpty() || app == null) {
            return;
        }
        try {
            JSONObject connection = api.config(token);
            if (connection == null) {
                throw new IllegalStateException("Missing app config");
            }
            synchronized (appStateLock) {
                // The config is written into the captured `app` object only if it is still the
                // current state. Otherwise a late response would attach to an abandoned session.
                if (!token.equals(sessionToken) || app != appState) {
                    return;
                }
                app.put("connection", connection);
            }
            publishAppSnapshot(token, app, "");
            JSONArray lines = connection.optJSONArray("lines");
            Log.i("DaguoMain", "app config lines=" + (lines == null ? 0 : lines.length()));
        } catch (Exception error) {
            publishAppSnapshot(token, app, "AI 线路暂时获取失败，请重试");
            Log.w("DaguoMain", "Unable to refresh app config", error);
        }
    }

    private void adoptSession(JSONObject session) {
        synchronized (appStateLock) {
            sessionToken = session.optString("sessionToken", "");
            appState = session.optJSONObject("app");
            // A freshly adopted session supersedes any account refresh still in flight.
            lastAppliedAccountRefresh = accountRefreshSequence.incrementAndGet();
        }
    }

    private void refreshAccountSnapshot() throws Exception {
        String token = sessionToken;
        // The sequence number is taken before the login check, so even a rejected call moves the
        // counter forward.
        int requestSequence = accountRefreshSequence.incrementAndGet();
        if (token.isEmpty()) {
            throw new IllegalStateException("请先登录后再连接");
        }
        try {
            JSONObject app = api.me(token);
            if (app == null || app.optJSONObject("user") == null) {
                throw new IllegalStateException("账户数据暂时不可用，请重试");
            }
            synchronized (appStateLock) {
                // An older request loses to any newer refresh or session adoption that was already
                // applied. Throwing here keeps a stale account snapshot from replacing newer
                // state.
                if (!token.equals(sessionToken) || requestSequence < lastAppliedAccountRefresh) {
                    throw new IllegalStateException("账户已更新，请重试");
                }
                appState = app;
                lastAppliedAccountRefresh = requestSequence;
            }
            publishAppSnapshot(token, app, "");
        } catch (Exception error) {
            synchronized (appStateLock) {
                // The error snapshot is only published if no newer refresh or adoption has been
                // applied since this request started.
                if (requestSequence >= lastAppliedAccountRefresh) {
                    publishAppSnapshot(token, appState, "AI 线路暂时获取失败，请重试");
                }
            }
            throw error;
        }
    }

    private void publishAppSnapshot(String token, JSONObject app, String error) {
        if (token.isEmpty() || app == null) {
            return;
        }
        runOnUiThread(() -> {
            // Render only if the page is ready and the snapshot still matches the current session.
            synchronized (appStateLock) {
                // The snapshot is compared by identity, so a snapshot is dropped once `appState`
                // has been replaced, even if the new object holds equal data.
                if (!webReady || webView == null || !token.equals(sessionToken) || app != appState) {
                    return;
                }
                try {
                    JSONObject state = new JSONObject()
                        .put("app", sanitizeAppPayload(app))
                        .put("configSyncError", error);
                    webView.evaluateJavascript("window.__DAGUO_RENDER && window.__DAGUO_RENDER(" + state + ");", null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void refreshAppStateForConnection() throws Exception {
        if (sessionToken.isEmpty()) {
            throw new IllegalStateException("请先登录后再连接");
        }
        // Refresh the account, then the connection policy, before choosing a line.
        refreshAccountSnapshot();
        refreshConnectionConfigQuietly();
        // The policy is stored after the config refresh, so it reflects the newest connection
        // config when that refresh succeeded.
        BootConnect.rememberPolicy(preferences, planner().connection());
        readUsageFromAppState();
        selectDefaultLine();
    }

}
