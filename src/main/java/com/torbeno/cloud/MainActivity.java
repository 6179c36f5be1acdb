package com.torbeno.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public class MainActivity extends Activity {
  static final String SHELL_BRIDGE_NAME = "ZebraLinkShell";
  static final long DEFAULT_FOREGROUND_CONNECT_TIMEOUT_MS = 60_000L;
  static final long MAX_FOREGROUND_CONNECT_TIMEOUT_MS = 180_000L;
  static final long IN_PLACE_SWITCH_REPLY_BUDGET_MS = 70_000L;
  static final int NAVIGATION_STAY = 0;
  static final int NAVIGATION_EXTERNAL = 1;
  static final int NAVIGATION_BLOCK = 2;
  private static final long EGRESS_PROBE_OVERSHOOT_MS = 8_500L;
  private static final long CONNECT_TIMEOUT_MARGIN_MS = 10_000L;
  private static final long IN_PLACE_UPDATE_REPLY_MARGIN_MS = 3_000L;
  private static final long PROBE_REPORT_MIN_INTERVAL_MS = 300_000L;
  private static final int VPN_PERMISSION_REQUEST = 1001;
  private static final String TAG = "DaguoMain";
  private static final String ASSET_ORIGIN = "https://app.torbeno.local";
  private static final String SPEEDTEST_URL = "https://speed.cloudflare.com/__down?bytes=8000000";
  private static final String PREF_START_ON_BOOT = "startOnBoot";
  private static final String PREF_AUTO_UPDATE_RULES = "autoUpdateRules";
  private static final int UPDATE_CONNECT_TIMEOUT_MS = 10_000;
  private static final int UPDATE_READ_TIMEOUT_MS = 45_000;
  private static final int UPDATE_DOWNLOAD_ROUNDS = 4;
  private final AtomicBoolean updateDownloadInFlight = new AtomicBoolean(false);
  private static final String PREF_LAST_SPEEDTEST_DAY = "lastSpeedTestDay";
  private static final String PREF_LAST_LOGIN_EMAIL = "lastLoginEmail";
  private static final String PREF_SELECTED_LINE_ID = "selectedLineId";
  private static final String PREF_SELECTED_LINE_SOURCE = "selectedLineSource";
  private static final String SELECTION_SOURCE_AUTO = "auto";
  private static final String SELECTION_SOURCE_MANUAL = "manual";
  private static final String PREF_COUNTRY_PREFERENCE = "countryPreference";
  private static final String PREF_ROUTE_MODE = "routeMode";
  private static final String PREF_STRATEGY_MODE = "strategyMode";
  private static final String PREF_SPEEDTEST_ENABLED = "speedTestEnabled";
  private static final String PREF_LINE_SELECTION_POLICY_VERSION = "lineSelectionPolicyVersion";
  private static final int LINE_SELECTION_POLICY_VERSION = 4;
  static final String PREF_CACHED_APP = "cachedAppSnapshot.v1";
  private static final long GOODPUT_MIN_BYTES = 256L * 1024L;

  private WebView webView;
  private ApiClient api;
  private SharedPreferences preferences;
  private final Object appStateLock = new Object();
  private final AtomicInteger accountRefreshSequence = new AtomicInteger();
  private int lastAppliedAccountRefresh = 0;
  private volatile String sessionToken = "";
  private volatile JSONObject appState;
  private String currentUriProfile = "";
  private String selectedLineId = "";
  private String activeCandidateId = "";
  private String verifiedExitCountryCode = "";
  private long connectionAttemptStartedAt = 0L;
  private boolean connected = false;
  private boolean vpnStarting = false;
  private volatile boolean connectRequested = false;
  private final AtomicInteger connectIntent = new AtomicInteger();
  private int pendingSwitchRestartIntent = 0;
  private boolean waitingForVpnPermission = false;
  private volatile boolean webReady = false;
  private volatile int pageGeneration = 0;
  private boolean activityDestroyed = false;
  private boolean activityResumed = false;
  private boolean pendingPageRecovery = false;
  private final Handler pageHandler = new Handler(Looper.getMainLooper());
  private final Map<String, Integer> pageCallbacks = new ConcurrentHashMap<>();
  private final ArrayDeque<Long> pageRecoveryTimes = new ArrayDeque<>();
  private boolean autoSelectFastestLine = false;
  private final Handler realtimeHandler = new Handler(Looper.getMainLooper());
  private final Handler connectionHandler = new Handler(Looper.getMainLooper());
  private long connectedSinceMs = 0L;
  private long lastTrafficBytes = -1L;
  private long lastRxBytes = -1L;
  private long lastTxBytes = -1L;
  private long lastTrafficAtMs = 0L;
  private long sessionBaseTrafficBytes = -1L;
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
  private JSONObject latestUpdate;
  private String updateStatus = "";
  private int refreshGeneration = 0;
  private final Map<String, Integer> localPingMs = new ConcurrentHashMap<>();
  private final Map<String, String> localPingStatus = new ConcurrentHashMap<>();
  private final Map<String, Integer> localProbeDurationMs = new ConcurrentHashMap<>();
  private volatile long lastProbeReportAt = 0L;
  private volatile double peakDownMbps = 0.0;
  private volatile String peakDownLineId = "";
  private volatile long goodputBytes = 0L;
  private volatile long goodputStartedAt = 0L;
  private volatile int goodputSamples = 0;
  private volatile boolean speedTestRunning = false;
  private final AtomicInteger pingGeneration = new AtomicInteger(0);
  private final AtomicInteger pingPending = new AtomicInteger(0);
  private WebSystemBars webSystemBars;

  // Status broadcasts from the VPN service drive the connection state shown in the page.
  private final BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // The action is checked again because onReceive can be called with any intent. Anything
      // else, including a null intent, is ignored.
      if (intent == null || !"com.torbeno.cloud.VPN_STATUS".equals(intent.getAction())) return;
      String status = intent.getStringExtra("status");
      String error = intent.getStringExtra("error");
      String candidateId = intent.getStringExtra("activeCandidateId");
      String exitCountry = intent.getStringExtra("exitCountryCode");
      String switchReason = intent.getStringExtra("switchReason");
      long recoveryDurationMs = intent.getLongExtra("recoveryDurationMs", 0L);
      Log.i(TAG, "VPN status: " + status
              + (candidateId != null && !candidateId.isEmpty() ? " candidate=" + candidateId : "")
              + (exitCountry != null && !exitCountry.isEmpty() ? " country=" + exitCountry : "")
              + (error != null && !error.isEmpty() ? " " + error : ""));
      if ("starting".equals(status)) {
        // The timeout is armed first. If the service never reports "connected" or "failed",
        // connectionTimeout tears the attempt down.
        scheduleConnectionTimeout();
        setVpnStarting(true);
        connected = false;
        // A new attempt clears the previous exit, so a stale candidate or country is never shown
        // while starting.
        activeCandidateId = "";
        verifiedExitCountryCode = "";
        connectionAttemptStartedAt = System.currentTimeMillis();
        sendState("app", "");
        return;
      }
      if ("verifying".equals(status)) {
        setVpnStarting(true);
        connected = false;
        sendState("app", "正在验证安全出口...");
        return;
      }
      if ("connected".equals(status)) {
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = true;
        activeCandidateId = candidateId == null ? "" : candidateId;
        verifiedExitCountryCode = exitCountry == null ? "" : exitCountry;
        // The service's own start time is preferred so the duration survives reconnecting the
        // activity. The current time is used only when the extra is missing.
        connectedSinceMs = intent.getLongExtra("connectedSinceMs", System.currentTimeMillis());
        // -1 marks "no sample yet", so the first tick after connecting does not compute a speed
        // from counters left by an earlier session.
        lastTrafficBytes = -1L;
        lastRxBytes = -1L;
        lastTxBytes = -1L;
        lastTrafficAtMs = 0L;
        // Session usage is counted from this baseline, not from the device total.
        sessionBaseTrafficBytes = currentTrafficBytes();
        realtimeSpeed = "0 B/s";
        realtimeDownloadSpeed = "0 B/s";
        realtimeUploadSpeed = "0 B/s";
        connectedDuration = "00:00:00";
        sessionUsed = "0 B";
        startRealtimeUpdates();
        reportConnectionProbe(true, "success",
                switchReason != null && !switchReason.isEmpty() ? switchReason : "connect",
                recoveryDurationMs, activeCandidateId);
        sendState("app", "");
        return;
      }
      if ("direction_fallback".equals(status)) {
        // The stored country choice is dropped so later connects use the smart default instead of
        // the unavailable region.
        preferences.edit().remove(PREF_COUNTRY_PREFERENCE).apply();
        sendState("app", "所选地区暂时不可用，已切回智能连接");
        return;
      }
      if ("egress_changed".equals(status)) {
        // Exit changes are ignored unless connected, so a late broadcast cannot fill in an exit
        // for a session that already ended.
        if (!connected) return;
        activeCandidateId = candidateId == null ? "" : candidateId;
        verifiedExitCountryCode = exitCountry == null ? "" : exitCountry;
        sendState("app", "");
        return;
      }
      if ("failed".equals(status)) {
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = false;
        stopRealtimeUpdates();
        String message = error == null || error.isEmpty() ? "连接失败" : error;
        reportConnectionProbe(false, "proxy_egress_failed",
                switchReason != null && !switchReason.isEmpty() ? switchReason : "connect",
                recoveryDurationMs, candidateId == null ? activeCandidateId : candidateId);
        sendState("app", message);
        return;
      }
      if ("login_removed".equals(status)) {
        logout();
        return;
      }
      if ("stopped".equals(status)) {
        handleServiceStopped();
      }
    }
  };

  private final Runnable realtimeTick = new Runnable() {
    @Override public void run() {
      // The tick stops rescheduling itself once disconnected, so stopping needs no explicit cancel
      // here.
      if (!connected) return;
      updateRealtimeFields();
      DaguoVpnService.refreshDisplayFromKernelIfStale();
      sendState("app", "");
      // Re-posts itself every 1000 ms, which gives per-second speed and duration updates.
      realtimeHandler.postDelayed(this, 1000L);
    }
  };

  private final Runnable connectionTimeout = new Runnable() {
    @Override public void run() {
      // The callback may fire after the attempt already ended; in that case it must not stop a
      // working connection.
      if (!vpnStarting || connected) return;
      Log.w(TAG, "VPN connection timeout");
      setVpnStarting(false);
      connected = false;
      stopVpnService();
      sendState("app", "连接超时，请切换线路或关闭其他 VPN 后重试");
    }
  };

  private void initializeLineSelectionPolicy() {
    // A missing version reads as 0, so a fresh install also goes through this reset. Raising
    // LINE_SELECTION_POLICY_VERSION forces it once more on every device.
    if (preferences.getInt(PREF_LINE_SELECTION_POLICY_VERSION, 0) < LINE_SELECTION_POLICY_VERSION) {
      // One-time migration: drop stored selections and re-evaluate from the default.
      preferences.edit()
              .remove(PREF_SELECTED_LINE_ID)
              .remove(PREF_SELECTED_LINE_SOURCE)
              .remove(PREF_COUNTRY_PREFERENCE)
              .putInt(PREF_LINE_SELECTION_POLICY_VERSION, LINE_SELECTION_POLICY_VERSION)
              .apply();
      selectedLineId = "";
      // Only the reset path turns on fastest-line auto selection; a kept selection leaves it
      // false.
      autoSelectFastestLine = true;
      return;
    }
    selectedLineId = preferences.getString(PREF_SELECTED_LINE_ID, "");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    api = new ApiClient(getApplicationContext());
    // Preferences must exist before the token store and the line policy read from them.
    preferences = getSharedPreferences("daguo_cloud", MODE_PRIVATE);
    sessionToken = SecureTokenStore.read(preferences);
    initializeLineSelectionPolicy();
    registerVpnStatusReceiver();
    restoreVpnDisplay();
    // Throwable is caught because WebView creation can fail with an Error, not only an Exception.
    // An uncaught one would crash on launch.
    try { setupWebView(); } catch (Throwable t) {
      Log.e(TAG, "Failed to initialize WebView", t);
      // Fall back to a plain error screen.
      showStartupError("系统 WebView 初始化失败，请更新 Android System WebView / 华为 WebView 后重试");
    }
  }

  private void registerVpnStatusReceiver() {
    IntentFilter filter = new IntentFilter("com.torbeno.cloud.VPN_STATUS");
    // Not exported, so only broadcasts from inside this app reach the receiver.
    ContextCompat.registerReceiver(
            this,
            vpnStatusReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  protected void onDestroy() {
    // Unregistering throws if the receiver is not registered; that is ignored so the rest of
    // teardown still runs.
    try { unregisterReceiver(vpnStatusReceiver); } catch (Exception ignored) {}
    // Set before the handlers are cleared so setupWebView refuses to rebuild a page on a destroyed
    // activity.
    activityDestroyed = true;
    stopRealtimeUpdates();
    connectionHandler.removeCallbacksAndMessages(null);
    pageHandler.removeCallbacksAndMessages(null);
    releaseWebView();
    super.onDestroy();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later reads of getIntent() see the newest launch intent, not the one that created the
    // activity.
    setIntent(intent);
  }

  @Override public void onBackPressed() {
    WebView current = webView;
    if (current != null && current.canGoBack()) current.goBack();
    else super.onBackPressed();
  }

  @Override protected void onResume() {
    super.onResume();
    activityResumed = true;
    recoverWebPageIfResumed();
    restoreVpnDisplay();
    // While the VPN permission dialog is pending, the immersive chrome is not reapplied.
    if (!waitingForVpnPermission) applyImmersiveChrome();
  }

  @Override protected void onPause() {
    activityResumed = false;
    super.onPause();
  }

  private void showStartupError(String message) {
    TextView error = new TextView(this);
    error.setText(message);
    error.setTextColor(0xfff8fafc);
    error.setTextSize(16);
    error.setGravity(Gravity.CENTER);
    error.setPadding(48, 48, 48, 48);
    error.setBackgroundColor(0xff020617);
    setContentView(error, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void setupWebView() {
    if (activityDestroyed) return;
    // Bumping the generation lets callbacks from an earlier page be told apart from the new one.
    // The page is not ready until it reports in again.
    pageGeneration += 1;
    webReady = false;
    webView = new WebView(this);
    webSystemBars = new WebSystemBars(this, webView, preferences);
    // Remote debugging stays off even in this shell.
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // The page is served only through shouldInterceptRequest under ASSET_ORIGIN, so file, content
    // and mixed-content access are all closed off.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setLoadWithOverviewMode(false);
    settings.setUseWideViewPort(false);
    // Fixed text zoom keeps the layout independent of the system font scale.
    settings.setTextZoom(100);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setSafeBrowsingEnabled(true);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    installNativeBridges(webView);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          // Only the line number is logged, never the message text. Negative line numbers are
          // clamped to 0.
          Log.w("DaguoWeb", "UI script error line=" + Math.max(0, message.lineNumber()));
        }
        // Returning true keeps the WebView from also writing the message to the log.
        return true;
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A renderer crash from an already-released view is ignored; only the current view
        // triggers recovery.
        if (view == webView) recoverWebPage();
        // Returning true keeps the app process alive after the renderer is gone.
        return true;
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Requests with no URL are swallowed rather than loaded.
        if (request == null || request.getUrl() == null) return true;
        return handleNavigation(request.getUrl().toString(), request.isForMainFrame());
      }

      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The legacy overload has no frame information, so it is treated as a main-frame
        // navigation.
        return handleNavigation(url, true);
      }

      private boolean handleNavigation(String rawUrl, boolean mainFrame) {
        int decision = navigationDecision(rawUrl, mainFrame);
        // false lets the WebView load the URL itself; every other decision returns true.
        if (decision == NAVIGATION_STAY) return false;
        if (decision == NAVIGATION_EXTERNAL) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)));
          } catch (Exception e) {
            Log.w("DaguoWeb", "no handler for external page", e);
          }
        } else {
          String normalized = rawUrl == null ? "" : rawUrl.toLowerCase(Locale.US);
          String scheme = normalized.contains(":") ? normalized.substring(0, normalized.indexOf(':')) : "none";
          Log.w("DaguoWeb", "blocked navigation scheme=" + scheme + " mainFrame=" + mainFrame);
        }
        return true;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view != webView) return;
        // Catches main-frame loads that slipped past shouldOverrideUrlLoading, such as redirects,
        // and reloads the app page.
        if (navigationDecision(url, true) != NAVIGATION_STAY) {
          Log.w("DaguoWeb", "main frame left the app page; restoring");
          view.stopLoading();
          view.loadUrl(ASSET_ORIGIN + "/index.html");
        }
      }

      @Override public void onPageFinished(WebView view, String url) {
        // The appearance script is injected only into pages under the app origin.
        if (url != null && url.startsWith(ASSET_ORIGIN + "/")) {
          view.evaluateJavascript(WebSystemBars.appearanceScript(), null);
        }
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // null lets the WebView handle the request normally.
        if (request == null || request.getUrl() == null) return null;
        return assetResponse(request.getUrl().toString());
      }

      @SuppressWarnings("deprecation")
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return assetResponse(url);
      }
    });
    FrameLayout root = webSystemBars.createRoot();
    setContentView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    // Insets are requested once the view is attached, so the page's system-bar padding is right on
    // first load.
    root.requestApplyInsets();
    webView.loadUrl(ASSET_ORIGIN + "/index.html");
  }

  private void releaseWebView() {
    // The generation is bumped and callbacks are cleared before the view is destroyed, so pending
    // replies cannot reach a dead page.
    pageGeneration += 1;
    webReady = false;
    pageCallbacks.clear();
    WebView staleView = this.webView;
    // The field is cleared first so the "view == webView" checks in the client callbacks treat the
    // old view as stale.
    this.webView = null;
    if (webSystemBars != null) webSystemBars.dispose();
    webSystemBars = null;
    if (staleView == null) return;
    // The view is detached from its parent before destroy(), as the WebView requires.
    if (staleView.getParent() instanceof ViewGroup) ((ViewGroup) staleView.getParent()).removeView(staleView);
    staleView.removeJavascriptInterface("NativeBridge");
    staleView.removeJavascriptInterface("DaguoBridge");
    staleView.removeJavascriptInterface(SHELL_BRIDGE_NAME);
    // The listener API exists only when the feature is supported. A failure here must not stop the
    // destroy below.
    try { if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(staleView, "NativeBridge"); }
    catch (RuntimeException ignored) {}
    staleView.destroy();
  }

  private void recoverWebPage() {
    releaseWebView();
    // The flag records that a rebuild is owed. onResume calls the same method, so a recovery
    // requested while paused still happens later.
    pendingPageRecovery = true;
    // The rebuild is posted rather than run inline, so it starts after the renderer-gone callback
    // has returned.
    pageHandler.post(this::recoverWebPageIfResumed);
  }

}
