package com.torbeno.cloud;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "DaguoMain";
    private static final String APP_ORIGIN = "https://app.shell.example";

    private WebView webView;

    private String activeCandidateId = "";
    /** Exit country verified for the active tunnel. */
    private String verifiedExitCountryCode = "";
    private long connectionAttemptStartedAt = 0;
    private boolean connected = false;
    private boolean vpnStarting = false;
    private volatile boolean connectRequested = false;
    private boolean waitingForVpnPermission = false;
    private volatile int pageGeneration = 0;
    private boolean activityDestroyed = false;
    private boolean activityResumed = false;
    private boolean pendingPageRecovery = false;
    private final Map<String, Integer> pageCallbacks = new ConcurrentHashMap<>();
    private final ArrayDeque<Long> pageRecoveryTimes = new ArrayDeque<>();
    private long connectedSinceMs = 0L;

    private class ShellBridge {
        /**
         * Bound to the page generation current when the bridge is created, so calls from a page
         * replaced by a later setupWebView are dropped.
         */
        private final int generation = pageGeneration;

        @JavascriptInterface
        public void updateSystemBars(String mode) {
            onTrustedPage(generation, () -> {
                if (webSystemBars != null) webSystemBars.updateAppearance(mode);
            });
        }
    }

    private class NativeJsonBridge {
        private final int generation = pageGeneration;

        @JavascriptInterface
        public void postMessage(String message) {
            onTrustedPage(generation, () -> dispatchBridgeMessage(generation, message));
        }
    }

    private void recoverWebPageIfResumed() {
        if (activityDestroyed || !activityResumed || !pendingPageRecovery) return;
        pendingPageRecovery = false;
        long now = SystemClock.elapsedRealtime();
        // Keeps only recoveries from the last 60 seconds. After two in that window the third
        // attempt shows the manual retry screen instead of rebuilding again.
        while (!pageRecoveryTimes.isEmpty() && now - pageRecoveryTimes.peekFirst() > 60_000L) {
            pageRecoveryTimes.removeFirst();
        }
        if (pageRecoveryTimes.size() >= 2) {
            showPageRetry();
            return;
        }
        pageRecoveryTimes.addLast(now);
        try {
            setupWebView();
        } catch (RuntimeException exception) {
            showPageRetry();
        }
    }

    private void showPageRetry() {
        showStartupError("页面暂时无法显示，点此重新加载 / Tap to reload");
        findViewById(android.R.id.content).setOnClickListener(view -> {
            // Removed first so repeated taps during a reload cannot start several rebuilds.
            view.setOnClickListener(null);
            // A tap is a manual reload, so it resets the automatic recovery limit.
            pageRecoveryTimes.clear();
            releaseWebView();
            try {
                setupWebView();
            } catch (RuntimeException exception) {
                showPageRetry();
            }
        });
    }

    private void installNativeBridges(WebView targetWebView) {
        int generation = pageGeneration;
        boolean listenerInstalled = false;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(
                        targetWebView,
                        "NativeBridge",
                        Collections.singleton(APP_ORIGIN),
                        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                            // Only the top frame of the app origin may use the bridge. Embedded
                            // frames or other origins are ignored even if the listener's origin
                            // rule let them through.
                            if (!isMainFrame || !isAppOrigin(String.valueOf(sourceOrigin))) {
                                Log.w(TAG, "Native bridge message from a non-app frame rejected");
                                return;
                            }
                            // Messages from a released WebView, or from a page older than the
                            // current generation, are dropped.
                            if (view == webView && isTrustedBridgeCaller(generation)) {
                                dispatchBridgeMessage(generation, message == null ? null : message.getData());
                            }
                        }
                );
                listenerInstalled = true;
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "WebMessageListener unavailable, using origin-checked JavascriptInterface", exception);
        }
        // Fallback when the message listener could not be installed
        if (!listenerInstalled) {
            // This fallback is exposed to any page, so every call still goes through
            // onTrustedPage's generation and origin checks.
            targetWebView.addJavascriptInterface(new NativeJsonBridge(), "NativeBridge");
        }
        targetWebView.addJavascriptInterface(new ShellBridge(), "ZebraLinkShell");
        targetWebView.addJavascriptInterface(new Bridge(), "DaguoBridge");
    }

    /**
     * Returns 0 for the app origin or about:blank. Returns 1 only for http or https URLs in debug
     * builds. Returns 2 for everything else, including null.
     */
    static int navigationDecision(String url, boolean buildIsDebug) {
        if (isAppOrigin(url) || "about:blank".equals(url)) return 0;
        String normalized = url == null ? "" : url.trim().toLowerCase(Locale.US);
        if (!buildIsDebug || (!normalized.startsWith("https://") && !normalized.startsWith("http://"))) return 2;
        return 1;
    }

    private boolean isTrustedBridgeCaller(int generation) {
        WebView currentWebView = webView;
        return currentWebView != null && generation == pageGeneration
                && !activityDestroyed && isAppOrigin(currentWebView.getUrl());
    }

    static boolean isAppOrigin(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "app.shell.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getRawUserInfo() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    private void onTrustedPage(int generation, Runnable action) {
        // Checked here on the binder thread to drop stale calls early. It is checked again on the
        // UI thread because the page may change before the runnable runs.
        if (generation != pageGeneration) return;
        runOnUiThread(() -> {
            if (!isTrustedBridgeCaller(generation)) {
                Log.w(TAG, "Native bridge call from a non-app page rejected");
                return;
            }
            action.run();
        });
    }

    private void restoreVpnDisplay() {
        VpnUiSnapshot state = DaguoVpnService.uiSnapshot();
        boolean serviceConnected = "connected".equals(state.status);
        boolean serviceStarting = "starting".equals(state.status) || "verifying".equals(state.status);

        // While the service reports idle, local pending states such as a permission prompt or a
        // connect request are not overwritten.
        if (!serviceConnected && !serviceStarting && (waitingForVpnPermission || connectRequested || vpnStarting)) {
            return;
        }
        connected = serviceConnected;
        vpnStarting = serviceStarting;
        connectRequested = false;
        activeCandidateId = state.candidateId;
        verifiedExitCountryCode = state.countryCode;
        connectedSinceMs = state.connectedSinceMs;
        connectionAttemptStartedAt = state.startedAtMs;
        if (serviceConnected) {
            cancelConnectionTimeout();
            updateRealtimeFields();
            startRealtimeUpdates();
        } else {
            stopRealtimeUpdates();
        }
    }

    public WebResourceResponse assetResponse(String url) {
        try {
            if (url == null || !url.startsWith(APP_ORIGIN)) return null;
            String path = url.substring(APP_ORIGIN.length());
            int question = path.indexOf('?');
            if (question >= 0) path = path.substring(0, question);
            if (path.isEmpty() || "/".equals(path)) path = "index.html";
            while (path.startsWith("/")) path = path.substring(1);
            // Any path containing ".." is refused rather than opened from assets.
            if (path.contains("..")) return null;
            // A missing asset throws, is caught below, and returns null.
            return new WebResourceResponse(mimeType(path), "UTF-8", getAssets().open(path));
        } catch (Exception ignored) {}
        return null;
    }

    private String mimeType(String path) {
        String value = path == null ? "" : path.toLowerCase(Locale.US);
        if (value.endsWith(".html")) return "text/html";
        if (value.endsWith(".js")) return "application/javascript";
        if (value.endsWith(".css")) return "text/css";
        if (value.endsWith(".json")) return "application/json";
        if (value.endsWith(".svg")) return "image/svg+xml";
        if (value.endsWith(".png")) return "image/png";
        if (value.endsWith(".jpg") || value.endsWith(".jpeg")) return "image/jpeg";
        if (value.endsWith(".webp")) return "image/webp";
        if (value.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    private void dispatchBridgeMessage(int generation, String rawMessage) {
        if (generation != pageGeneration) return;
        try {
            // A null message parses as an empty object, which gives an empty action.
            JSONObject message = new JSONObject(rawMessage == null ? "{}" : rawMessage);
            String action = message.optString("action", "");
            String callbackId = message.optString("callbackId", "");
            JSONObject payload = message.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            JSONObject finalPayload = payload;
            // Records which page generation issued the callback.
            if (!callbackId.isEmpty()) pageCallbacks.put(callbackId, generation);
            // Actions run off the UI thread. The generation is checked again because a reload may
            // happen before the thread starts.
            new Thread(new Runnable() {
                public void run() {
                    if (generation != pageGeneration) return;
                    handleNativeAction(action, finalPayload, callbackId);
                }
            }, "daguo-native-" + action).start();
        } catch (Exception exception) {
            Log.w(TAG, "Invalid native bridge payload", exception);
        }
    }

}
