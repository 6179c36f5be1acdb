/*
 * Hosts a WebView page, served from bundled assets under a made-up https origin, and lets that
 * page drive sign-in, line choice, VPN control, diagnostics and in-app updates. Page calls come in
 * through three JavaScript bridges and are checked against the page generation and the app origin.
 * handleNativeAction then runs them on a worker thread, returns each result through
 * resolveNativeCallback, and sendState pushes the whole screen state into window.__DAGUO_RENDER.
 * Connection state follows status broadcasts from the VPN service, with a start-up watchdog and a
 * one-second realtime tick while connected. Account data lives in appState under appStateLock,
 * where sequence counters drop stale refreshes, and connectIntent cancels connect or restart steps
 * that a newer toggle or stop has replaced.
 */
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
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.core.content.FileProvider;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Name under which ShellBridge is registered on the page; releaseWebView removes the interface
   * by this same constant, so registration and removal stay in step.
   */
  static final String SHELL_BRIDGE_NAME = "ZebraLinkShell";
  /**
   * Default and lower bound of the start-up watchdog: foregroundConnectTimeoutMs returns this when
   * there is no smart pool, and its final Math.max keeps every result at or above it.
   */
  static final long DEFAULT_FOREGROUND_CONNECT_TIMEOUT_MS = 60_000L;
  /**
   * Upper bound for the watchdog: a computed timeout above 180000 ms is cut down to this value by
   * the final Math.min.
   */
  static final long MAX_FOREGROUND_CONNECT_TIMEOUT_MS = 180_000L;
  /**
   * Total time a country or AI-egress switch may use before the page gets its reply; the handler
   * fixes the deadline when the action starts and hands only the remainder to updateActiveTunnel.
   */
  static final long IN_PLACE_SWITCH_REPLY_BUDGET_MS = 70_000L;
  /**
   * Results of navigationDecision: keep the load inside the WebView, hand the URL to another app
   * through ACTION_VIEW, or drop it.
   */
  static final int NAVIGATION_STAY = 0;
  static final int NAVIGATION_EXTERNAL = 1;
  static final int NAVIGATION_BLOCK = 2;
  /**
   * Slack added to one candidate's worst case in foregroundConnectTimeoutMs, on top of the core
   * start wait and the initial connect deadline.
   */
  private static final long EGRESS_PROBE_OVERSHOOT_MS = 8_500L;
  /**
   * Margin added once, after the candidate worst case has been doubled, in
   * foregroundConnectTimeoutMs.
   */
  private static final long CONNECT_TIMEOUT_MARGIN_MS = 10_000L;
  /**
   * Subtracted from the switch budget before it reaches the service, leaving room for the reply to
   * travel back to the page before the page-side wait ends.
   */
  private static final long IN_PLACE_UPDATE_REPLY_MARGIN_MS = 3_000L;
  /**
   * Five minutes between periodic latency reports; reportLocalLatencies returns early when called
   * again inside this window.
   */
  private static final long PROBE_REPORT_MIN_INTERVAL_MS = 300_000L;
  /**
   * Request code that onActivityResult matches to tell the VPN consent result apart from other
   * activity results.
   */
  private static final int VPN_PERMISSION_REQUEST = 1001;
  private static final String TAG = "DaguoMain";
  /**
   * Made-up origin for the bundled page: assetResponse serves assets for URLs under it,
   * isAppOrigin compares hosts against it, and the web message listener accepts messages from this
   * origin alone.
   */
  private static final String ASSET_ORIGIN = "https://app.torbeno.local";
  /**
   * Download of 8,000,000 bytes used by maybeRunSpeedTest; the read loop stops after about 20
   * seconds even if bytes remain.
   */
  private static final String SPEEDTEST_URL = "https://speed.cloudflare.com/__down?bytes=8000000";
  /**
   * Boot start defaults to off and automatic rule updates to on wherever these keys are read.
   */
  private static final String PREF_START_ON_BOOT = "startOnBoot";
  private static final String PREF_AUTO_UPDATE_RULES = "autoUpdateRules";
  /**
   * Timeouts for one update download attempt; the read timeout applies to each read, so a slow but
   * steady transfer can run longer than 45 seconds.
   */
  private static final int UPDATE_CONNECT_TIMEOUT_MS = 10_000;
  private static final int UPDATE_READ_TIMEOUT_MS = 45_000;
  /**
   * Number of passes downloadToFile makes over every candidate URL and route before it gives up
   * and deletes the partial file.
   */
  private static final int UPDATE_DOWNLOAD_ROUNDS = 4;
  /**
   * Single-flight guard for installAndroidUpdate: compareAndSet turns away a second tap while a
   * download runs, and the finally block opens it again.
   */
  private final AtomicBoolean updateDownloadInFlight = new AtomicBoolean(false);
  private static final String PREF_LAST_SPEEDTEST_DAY = "lastSpeedTestDay";
  private static final String PREF_LAST_LOGIN_EMAIL = "lastLoginEmail";
  /**
   * The line id and its source ("auto" or "manual") are stored together;
   * autoSelectFastestLineIfNeeded reads the source to avoid rewriting its own choice.
   */
  private static final String PREF_SELECTED_LINE_ID = "selectedLineId";
  private static final String PREF_SELECTED_LINE_SOURCE = "selectedLineSource";
  private static final String SELECTION_SOURCE_AUTO = "auto";
  private static final String SELECTION_SOURCE_MANUAL = "manual";
  private static final String PREF_COUNTRY_PREFERENCE = "countryPreference";
  private static final String PREF_ROUTE_MODE = "routeMode";
  private static final String PREF_STRATEGY_MODE = "strategyMode";
  private static final String PREF_SPEEDTEST_ENABLED = "speedTestEnabled";
  private static final String PREF_LINE_SELECTION_POLICY_VERSION = "lineSelectionPolicyVersion";
  /**
   * Raising this value makes initializeLineSelectionPolicy drop stored line and country choices
   * once, on the next launch.
   */
  private static final int LINE_SELECTION_POLICY_VERSION = 4;
  /**
   * Key of the cached account snapshot written by persistAppSnapshot and read on the page's ready
   * call; the stored copy has no connection section.
   */
  static final String PREF_CACHED_APP = "cachedAppSnapshot.v1";
    // Downlink throughput accumulator, reported and reset with the periodic probe report.
  private static final long GOODPUT_MIN_BYTES = 256L * 1024L;

  /**
   * Replaced by each setupWebView and set to null by releaseWebView; code that may run later
   * copies it into a local or checks for null first.
   */
  private WebView webView;
  private ApiClient api;
  private SharedPreferences preferences;
  /**
   * Guards swaps of sessionToken and appState and the lastAppliedAccountRefresh counter, so a
   * refresh result is compared and stored in one step.
   */
  private final Object appStateLock = new Object();
  /**
   * Each account refresh and session change draws a number here; lastAppliedAccountRefresh keeps
   * the newest number applied, and a refresh holding an older one is discarded.
   */
  private final AtomicInteger accountRefreshSequence = new AtomicInteger();
  private int lastAppliedAccountRefresh = 0;
  /**
   * Empty means logged out; written under appStateLock but read without it from worker and binder
   * threads, hence volatile.
   */
  private volatile String sessionToken = "";
  /**
   * Whole account object from the server, holding "user" and, after
   * refreshConnectionConfigQuietly, "connection"; it is replaced as a unit, and publishers compare
   * by identity to detect that it was replaced.
   */
  private volatile JSONObject appState;
  /**
   * Passed into each planner and copied back by selectDefaultLine; logout clears it.
   */
  private String currentUriProfile = "";
  private String selectedLineId = "";
  private String activeCandidateId = "";
    /** Exit country verified for the active tunnel. */
  private String verifiedExitCountryCode = "";
  /**
   * Wall-clock start of the current attempt, set on the "starting" broadcast;
   * reportConnectionProbe measures the connect duration from it when the service supplies none.
   */
  private long connectionAttemptStartedAt = 0L;
  /**
   * connected turns true once the service confirms a tunnel; vpnStarting covers the time from the
   * start request until connected or failed.
   */
  private boolean connected = false;
  private boolean vpnStarting = false;
  /**
   * Covers the gap while toggleVpnCommand refreshes the account, before vpnStarting is set, so the
   * page can already show "connecting"; setVpnStarting clears it.
   */
  private volatile boolean connectRequested = false;
  /**
   * Incremented by each toggle command, by stopVpnService and by a switch restart; a delayed
   * connect or restart step compares its captured value with the current one and stops when they
   * differ.
   */
  private final AtomicInteger connectIntent = new AtomicInteger();
  /**
   * Non-zero while a country switch is between stopping and restarting the service;
   * handleServiceStopped then keeps the starting state instead of resetting it.
   */
  private int pendingSwitchRestartIntent = 0;
  /**
   * True while the system VPN consent dialog is open; restoreVpnDisplay and onResume use it to
   * leave the local state and bar styling alone.
   */
  private boolean waitingForVpnPermission = false;
  /**
   * Set when the page calls ready; renders from sendState and publishAppSnapshot are dropped until
   * then, and it resets with each new page.
   */
  private volatile boolean webReady = false;
    // Prevent a delayed state from an older page from running after a full navigation.
  private volatile int pageGeneration = 0;
  /**
   * Set in onDestroy so page rebuilds and bridge calls stop afterwards.
   */
  private boolean activityDestroyed = false;
  /**
   * activityResumed and pendingPageRecovery together defer a rebuild after a renderer crash until
   * the activity is in the foreground.
   */
  private boolean activityResumed = false;
  private boolean pendingPageRecovery = false;
  private final Handler pageHandler = new Handler(Looper.getMainLooper());
  /**
   * Callback id mapped to the page generation that registered it; resolveNativeCallback removes
   * the entry, so a callback is answered at most once and not into a newer page.
   */
  private final Map<String, Integer> pageCallbacks = new ConcurrentHashMap<>();
  /**
   * elapsedRealtime stamps of automatic page rebuilds within the last minute, used to stop rebuild
   * loops.
   */
  private final ArrayDeque<Long> pageRecoveryTimes = new ArrayDeque<>();
  /**
   * While true, probe results may replace the selected line with the fastest matching one; a
   * manual selection turns it off.
   */
  private boolean autoSelectFastestLine = false;
  private final Handler realtimeHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the connection watchdog, the consent dialog delay, the switch restart delay and the
   * refresh watchdog; onDestroy clears all of its pending work at once.
   */
  private final Handler connectionHandler = new Handler(Looper.getMainLooper());
  /**
   * Sampling state for the realtime tick; -1 marks "no previous sample", so the first tick after a
   * reset records a baseline and computes no speed.
   */
  private long connectedSinceMs = 0L;
  private long lastTrafficBytes = -1L;
  private long lastRxBytes = -1L;
  private long lastTxBytes = -1L;
  private long lastTrafficAtMs = 0L;
  /**
   * Total app traffic at the moment of connecting; sessionUsed shows the current total minus this
   * value.
   */
  private long sessionBaseTrafficBytes = -1L;
  /**
   * Preformatted display strings copied into each sendState payload; stopRealtimeUpdates puts them
   * back to their start values.
   */
  private String realtimeSpeed = "--";
  private String realtimeDownloadSpeed = "0 B/s";
  private String realtimeUploadSpeed = "0 B/s";
  private String connectedDuration = "00:00:00";
  private String sessionUsed = "0 B";
  private String monthlyUsed = "--";
  private String remainingTraffic = "--";
  /**
   * Usage display state filled by applyUsagePayload; the formatted totals read "--" whenever the
   * server marks the data as not reliable.
   */
  private boolean usageReliable = false;
  private String usageUpdatedAt = "";
  private String usageResetText = "--";
  private String usageResetAt = "";
  /**
   * Raw usage object, passed to the page as "usage" when present.
   */
  private JSONObject latestUsagePayload = null;
  /**
   * Manifest from the last checkAndroidUpdate; installAndroidUpdate reuses it instead of fetching
   * again.
   */
  private JSONObject latestUpdate;
  private String updateStatus = "";
  /**
   * Tags each refreshAccount call; the worker that finishes moves it past its own value, so its
   * 15-second watchdog sees a mismatch and stays silent, and results of an older call are dropped.
   */
  private volatile int refreshGeneration = 0;
  /**
   * Local TCP probe results keyed by line id: latency for successes, a status word ("testing",
   * "good" or a failure kind) and how long the probe took.
   */
  private final Map<String, Integer> localPingMs = new ConcurrentHashMap<>();
  private final Map<String, String> localPingStatus = new ConcurrentHashMap<>();
  private final Map<String, Integer> localProbeDurationMs = new ConcurrentHashMap<>();
  /**
   * Time of the last periodic report, used for the five-minute rate limit.
   */
  private volatile long lastProbeReportAt = 0L;
    // 连接期间被动采样到的峰值下行（Mbps）与对应线路。
  private volatile double peakDownMbps = 0.0;
  private volatile String peakDownLineId = "";
    // 被动吞吐采样窗口的累计字节与起始时刻。
  private volatile long goodputBytes = 0L;
  private volatile long goodputStartedAt = 0L;
  /**
   * Windows whose rate was accepted since the last report, sent along with the peak and reset with
   * it.
   */
  private volatile int goodputSamples = 0;
    // Active speed test: pull ~8MB from Cloudflare, at most once per local day, Wi-Fi only, opt-out.
  private volatile boolean speedTestRunning = false;
    // 延迟测量代次：每次新测量递增，旧代次的回调丢弃结果。
  private final AtomicInteger pingGeneration = new AtomicInteger(0);
  /**
   * Probe threads still running for the current ping generation; the thread that brings it to zero
   * triggers reporting and the speed test.
   */
  private final AtomicInteger pingPending = new AtomicInteger(0);
  /**
   * Controls system bar styling for the page; created with each WebView and disposed in
   * releaseWebView.
   */
  private WebSystemBars webSystemBars;

  // Status broadcasts from the VPN service drive the connection state shown in the page.
  private final BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
    // Accepts only the status action; extras carry the service's view of the attempt, and each
    // branch updates the flags and then pushes a fresh state to the page.
    @Override public void onReceive(Context context, Intent intent) {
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
      // A new attempt: restart the watchdog, clear the previous tunnel's candidate and exit
      // country, and record when the attempt began.
      if ("starting".equals(status)) {
        scheduleConnectionTimeout();
        setVpnStarting(true);
        connected = false;
        activeCandidateId = "";
        verifiedExitCountryCode = "";
        connectionAttemptStartedAt = System.currentTimeMillis();
        sendState("app", "");
        return;
      }
      // Verification keeps the starting state and shows a progress message without touching the
      // watchdog.
      if ("verifying".equals(status)) {
        setVpnStarting(true);
        connected = false;
        sendState("app", "正在验证安全出口...");
        return;
      }
      // Confirmed tunnel: stop the watchdog, take over the service's candidate and exit country,
      // and reset the traffic baselines so session usage and speeds count from this moment.
      if ("connected".equals(status)) {
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = true;
        activeCandidateId = candidateId == null ? "" : candidateId;
        verifiedExitCountryCode = exitCountry == null ? "" : exitCountry;
        // Uses the service's connect time when the extra is present, so the shown duration stays
        // right when the broadcast arrives late; otherwise now.
        connectedSinceMs = intent.getLongExtra("connectedSinceMs", System.currentTimeMillis());
        lastTrafficBytes = -1L;
        lastRxBytes = -1L;
        lastTxBytes = -1L;
        lastTrafficAtMs = 0L;
        sessionBaseTrafficBytes = currentTrafficBytes();
        realtimeSpeed = "0 B/s";
        realtimeDownloadSpeed = "0 B/s";
        realtimeUploadSpeed = "0 B/s";
        connectedDuration = "00:00:00";
        sessionUsed = "0 B";
        startRealtimeUpdates();
        // Success sample for the server; a missing switch reason counts as "connect", and a zero
        // recovery duration makes reportConnectionProbe measure from connectionAttemptStartedAt.
        reportConnectionProbe(true, "success",
                switchReason != null && !switchReason.isEmpty() ? switchReason : "connect",
                recoveryDurationMs, activeCandidateId);
        sendState("app", "");
        return;
      }
      // The service fell back from the chosen country; dropping the stored preference makes later
      // plans use smart selection as well.
      if ("direction_fallback".equals(status)) {
        preferences.edit().remove(PREF_COUNTRY_PREFERENCE).apply();
        sendState("app", "所选地区暂时不可用，已切回智能连接");
        return;
      }
      // Ignored when not connected, so a late broadcast after a disconnect cannot bring the shown
      // tunnel back.
      if ("egress_changed".equals(status)) {
        if (!connected) return;
        activeCandidateId = candidateId == null ? "" : candidateId;
        verifiedExitCountryCode = exitCountry == null ? "" : exitCountry;
        sendState("app", "");
        return;
      }
      // Failure ends the attempt and reports a failed egress sample for the candidate named in the
      // broadcast, or else the active one.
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
      // The service reports that the login was removed; logout clears the session and returns to
      // the login screen.
      if ("login_removed".equals(status)) {
        logout();
        return;
      }
      // handleServiceStopped decides whether this stop belongs to a country switch still in
      // progress.
      if ("stopped".equals(status)) {
        handleServiceStopped();
      }
    }
  };

  /**
   * Runs once a second while connected; the check at the top ends the loop when a posted tick
   * outlives a disconnect.
   */
  private final Runnable realtimeTick = new Runnable() {
    @Override public void run() {
      if (!connected) return;
      updateRealtimeFields();
      // Asks the service to refresh its display from the kernel when stale, before the state with
      // new speeds is pushed.
      DaguoVpnService.refreshDisplayFromKernelIfStale();
      sendState("app", "");
      realtimeHandler.postDelayed(this, 1000L);
    }
  };

  /**
   * Watchdog posted by scheduleConnectionTimeout; it acts only while the attempt is still starting
   * and not connected, then stops the service and shows a timeout hint.
   */
  private final Runnable connectionTimeout = new Runnable() {
    @Override public void run() {
      if (!vpnStarting || connected) return;
      Log.w(TAG, "VPN connection timeout");
      setVpnStarting(false);
      connected = false;
      stopVpnService();
      sendState("app", "连接超时，请切换线路或关闭其他 VPN 后重试");
    }
  };

  /**
   * Runs once at startup: an older stored version, for example 3 against 4, clears the saved line,
   * source and country, turns on fastest-line selection and stores 4; otherwise the saved line id
   * is restored and auto selection stays off.
   */
  private void initializeLineSelectionPolicy() {
    if (preferences.getInt(PREF_LINE_SELECTION_POLICY_VERSION, 0) < LINE_SELECTION_POLICY_VERSION) {
      // One-time migration: drop stored selections and re-evaluate from the default.
      preferences.edit()
              .remove(PREF_SELECTED_LINE_ID)
              .remove(PREF_SELECTED_LINE_SOURCE)
              .remove(PREF_COUNTRY_PREFERENCE)
              .putInt(PREF_LINE_SELECTION_POLICY_VERSION, LINE_SELECTION_POLICY_VERSION)
              .apply();
      selectedLineId = "";
      autoSelectFastestLine = true;
      return;
    }
    selectedLineId = preferences.getString(PREF_SELECTED_LINE_ID, "");
  }

  /**
   * The token and line policy load before the page exists, and the receiver is registered before
   * restoreVpnDisplay reads the service snapshot, so status changes after that snapshot still
   * arrive.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    api = new ApiClient(getApplicationContext());
    preferences = getSharedPreferences("daguo_cloud", MODE_PRIVATE);
    sessionToken = SessionTokenStore.loadSessionToken(preferences);
    initializeLineSelectionPolicy();
    registerVpnStatusReceiver();
    restoreVpnDisplay();
    // Creating a WebView can throw errors as well as exceptions when the system WebView is missing
    // or broken, so Throwable is caught and a text screen replaces the page.
    try { setupWebView(); } catch (Throwable t) {
      Log.e(TAG, "Failed to initialize WebView", t);
      // Fall back to a plain error screen.
      showStartupError("系统 WebView 初始化失败，请更新 Android System WebView / 华为 WebView 后重试");
    }
  }

  /**
   * RECEIVER_NOT_EXPORTED stops other apps from delivering this action to the receiver.
   */
  private void registerVpnStatusReceiver() {
    IntentFilter filter = new IntentFilter("com.torbeno.cloud.VPN_STATUS");
    ContextCompat.registerReceiver(
            this,
            vpnStatusReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * The receiver is dropped and activityDestroyed set before the WebView is released, so late
   * broadcasts and bridge calls find nothing to update; both handlers lose their queued work.
   */
  @Override
  protected void onDestroy() {
    try { unregisterReceiver(vpnStatusReceiver); } catch (Exception ignored) {}
    activityDestroyed = true;
    stopRealtimeUpdates();
    connectionHandler.removeCallbacksAndMessages(null);
    pageHandler.removeCallbacksAndMessages(null);
    releaseWebView();
    super.onDestroy();
  }

  /**
   * Stores the new intent so later getIntent calls see it; nothing else reacts to it here.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  /**
   * Back steps through the page history before it leaves the activity.
   */
  @Override public void onBackPressed() {
    WebView current = webView;
    if (current != null && current.canGoBack()) current.goBack();
    else super.onBackPressed();
  }

  /**
   * Runs any rebuild deferred by a renderer crash, re-syncs the switch from the service snapshot,
   * and restyles the bars unless the consent dialog is up.
   */
  @Override protected void onResume() {
    super.onResume();
    activityResumed = true;
    recoverWebPageIfResumed();
    restoreVpnDisplay();
    if (!waitingForVpnPermission) applyImmersiveChrome();
  }

  /**
   * Cleared before super.onPause so a crash recovery posted during the pause waits for the next
   * resume.
   */
  @Override protected void onPause() {
    activityResumed = false;
    super.onPause();
  }

  /**
   * Replaces the whole content view with a centred message; used when the WebView cannot start and
   * as the tap-to-reload screen.
   */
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

  /**
   * Raises the generation before creating the view, so bridges installed below capture the new
   * value and older callbacks become stale; webReady stays false until the new page calls ready.
   */
  private void setupWebView() {
    if (activityDestroyed) return;
    pageGeneration += 1;
    webReady = false;
    webView = new WebView(this);
    webSystemBars = new WebSystemBars(this, webView, preferences);
    // Remote debugging of WebViews is switched off for the whole process.
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // File and content access stay off; the page gets its assets through shouldInterceptRequest
    // instead.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setLoadWithOverviewMode(false);
    settings.setUseWideViewPort(false);
    settings.setTextZoom(100);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setSafeBrowsingEnabled(true);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    // Bridges must be installed before loadUrl so they exist when the page's scripts start.
    installNativeBridges(webView);
    webView.setWebChromeClient(new WebChromeClient() {
      // Logs only error-level console messages and only their line number, not the text; returning
      // true suppresses the default console logging.
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          Log.w("DaguoWeb", "UI script error line=" + Math.max(0, message.lineNumber()));
        }
        return true;
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      // Only the current view triggers a rebuild, so a crash report from a view already released
      // is ignored.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == webView) recoverWebPage();
        // Returning true keeps the app process alive after the renderer is gone.
        return true;
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL is swallowed rather than loaded.
        if (request == null || request.getUrl() == null) return true;
        return handleNavigation(request.getUrl().toString(), request.isForMainFrame());
      }

      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleNavigation(url, true);
      }

      // Returns false only for STAY, letting the WebView load it; external links go to another
      // app, and blocked ones log only the scheme, not the whole URL.
      private boolean handleNavigation(String rawUrl, boolean mainFrame) {
        int decision = navigationDecision(rawUrl, BuildConfig.DEBUG);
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

      // Safety net for loads that bypass shouldOverrideUrlLoading: if the main frame starts a
      // non-app URL, loading stops and the app page is loaded again.
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view != webView) return;
        if (navigationDecision(url, BuildConfig.DEBUG) != NAVIGATION_STAY) {
          Log.w("DaguoWeb", "main frame left the app page; restoring");
          view.stopLoading();
          view.loadUrl(ASSET_ORIGIN + "/index.html");
        }
      }

      // The styling script is injected only into app pages.
      @Override public void onPageFinished(WebView view, String url) {
        if (url != null && url.startsWith(ASSET_ORIGIN + "/")) {
          view.evaluateJavascript(WebSystemBars.appearanceScript(), null);
        }
      }

      // Returning null lets the WebView fetch the URL itself; assetResponse returns null for
      // anything outside the app origin or missing from assets.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        return assetResponse(request.getUrl().toString());
      }

      @SuppressWarnings("deprecation")
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return assetResponse(url);
      }
    });
    // The root from WebSystemBars holds the page at full size; requestApplyInsets makes it receive
    // window insets once the view is attached.
    FrameLayout root = webSystemBars.createRoot();
    setContentView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    root.requestApplyInsets();
    webView.loadUrl(ASSET_ORIGIN + "/index.html");
  }

  /**
   * The generation moves first so queued bridge work and renders for this page see a mismatch;
   * pending callbacks are dropped, then the view is detached, its interfaces and listener removed,
   * and it is destroyed.
   */
  private void releaseWebView() {
    pageGeneration += 1;
    webReady = false;
    pageCallbacks.clear();
    WebView staleView = this.webView;
    this.webView = null;
    if (webSystemBars != null) webSystemBars.dispose();
    webSystemBars = null;
    if (staleView == null) return;
    if (staleView.getParent() instanceof ViewGroup) ((ViewGroup) staleView.getParent()).removeView(staleView);
    staleView.removeJavascriptInterface("NativeBridge");
    staleView.removeJavascriptInterface("DaguoBridge");
    staleView.removeJavascriptInterface(SHELL_BRIDGE_NAME);
    // Removing the listener may throw; the view is destroyed anyway.
    try { if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(staleView, "NativeBridge"); }
    catch (RuntimeException ignored) {}
    staleView.destroy();
  }

  /**
   * The rebuild is posted rather than run inside the client callback of the view being destroyed,
   * and it happens only once the activity is resumed.
   */
  private void recoverWebPage() {
    releaseWebView();
    pendingPageRecovery = true;
    pageHandler.post(this::recoverWebPageIfResumed);
  }

    /**
     * Interface for bar styling; its generation is fixed when the page's bridges are installed, so
     * calls from a previous page are rejected.
     */
    private class ShellBridge {
        private final int generation = pageGeneration;

        @JavascriptInterface
        public void updateSystemBars(String json) {
            onTrustedPage(generation, () -> {
                if (webSystemBars != null) webSystemBars.updateAppearance(json);
            });
        }
    }

    /**
     * Interface used when the web message listener cannot be installed; its messages go to the
     * same dispatcher as the listener's.
     */
    private class NativeJsonBridge {
        private final int generation = pageGeneration;

        @JavascriptInterface
        public void postMessage(String message) {
            onTrustedPage(generation, () -> dispatchBridgeMessage(generation, message));
        }
    }

    /**
     * Allows at most two automatic rebuilds per minute. Example: crashes at 0 s and 20 s rebuild;
     * a crash at 40 s finds two stamps and shows the retry screen; a crash at 70 s drops the 0 s
     * stamp, finds one and rebuilds.
     */
    private void recoverWebPageIfResumed() {
        if (activityDestroyed || !activityResumed || !pendingPageRecovery) return;
        pendingPageRecovery = false;
        long now = SystemClock.elapsedRealtime();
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

    /**
     * The listener removes itself first so a double tap cannot rebuild twice; a tap clears the
     * crash history, so the rebuild starts with a fresh allowance.
     */
    private void showPageRetry() {
        showStartupError("页面暂时无法显示，点此重新加载 / Tap to reload");
        findViewById(android.R.id.content).setOnClickListener(view -> {
            view.setOnClickListener(null);
            pageRecoveryTimes.clear();
            releaseWebView();
            try {
                setupWebView();
            } catch (RuntimeException exception) {
                showPageRetry();
            }
        });
    }

    /**
     * Prefers a web message listener bound to the app origin; if the feature is absent or adding
     * it throws, the NativeBridge name is served by an interface object instead. The shell and
     * legacy bridges are added in both cases.
     */
    private void installNativeBridges(WebView targetWebView) {
        int generation = pageGeneration;
        boolean listenerInstalled = false;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(
                        targetWebView,
                        "NativeBridge",
                        Collections.singleton(ASSET_ORIGIN),
                        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                            // Messages from subframes or other origins are dropped before any
                            // state is touched.
                            if (!isMainFrame || !isAppOrigin(String.valueOf(sourceOrigin))) {
                                Log.w(TAG, "Native bridge message from a non-app frame rejected");
                                return;
                            }
                            // A message from a released view or an older page generation is
                            // ignored.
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
            targetWebView.addJavascriptInterface(new NativeJsonBridge(), "NativeBridge");
        }
        targetWebView.addJavascriptInterface(new ShellBridge(), SHELL_BRIDGE_NAME);
        targetWebView.addJavascriptInterface(new Bridge(), "DaguoBridge");
    }

    static int navigationDecision(String url, boolean buildIsDebug) {
        if (isAppOrigin(url) || "about:blank".equals(url)) return NAVIGATION_STAY;
        String normalized = url == null ? "" : url.trim().toLowerCase(Locale.US);
        if (!buildIsDebug || (!normalized.startsWith("https://") && !normalized.startsWith("http://"))) return NAVIGATION_BLOCK;
        return NAVIGATION_EXTERNAL;
    }

    /**
     * The page is trusted only when the live view still shows the app origin, the caller's
     * generation is current and the activity is alive.
     */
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
                    && URI.create(ASSET_ORIGIN).getHost().equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getRawUserInfo() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The generation test on the calling thread throws out stale calls early; the full check runs
     * on the UI thread because WebView methods such as getUrl must be called there.
     */
    private void onTrustedPage(int generation, Runnable action) {
        if (generation != pageGeneration) return;
        runOnUiThread(() -> {
            if (!isTrustedBridgeCaller(generation)) {
                Log.w(TAG, "Native bridge call from a non-app page rejected");
                return;
            }
            action.run();
        });
    }

    /**
     * Takes the service snapshot as the truth, except when the service is idle while this side
     * waits for consent, has a requested connect or is starting; then the local flags are kept so
     * the switch does not flip back in the middle of an attempt.
     */
    private void restoreVpnDisplay() {
        VpnUiSnapshot state = DaguoVpnService.uiSnapshot();
        boolean serviceConnected = "connected".equals(state.status);
        boolean serviceStarting = "starting".equals(state.status) || "verifying".equals(state.status);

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

    /**
     * Maps an app-origin URL to an asset path. Example: ".../js/app.js?v=2" becomes "js/app.js",
     * and the bare origin or "/" becomes index.html; paths containing ".." and assets that fail to
     * open give null.
     */
    public WebResourceResponse assetResponse(String url) {
        try {
            if (url == null || !url.startsWith(ASSET_ORIGIN)) return null;
            String path = url.substring(ASSET_ORIGIN.length());
            int question = path.indexOf('?');
            if (question >= 0) path = path.substring(0, question);
            if (path.isEmpty() || "/".equals(path)) path = "index.html";
            while (path.startsWith("/")) path = path.substring(1);
            if (path.contains("..")) return null;
            return new WebResourceResponse(mimeType(path), "UTF-8", getAssets().open(path));
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Chooses the type by extension, ignoring case; unknown extensions are served as
     * application/octet-stream.
     */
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

    /**
     * Parses on the calling thread, records the callback's generation before the worker starts,
     * and runs each message on its own thread so network calls do not block the UI; malformed JSON
     * is only logged and gets no reply.
     */
    private void dispatchBridgeMessage(int generation, String rawMessage) {
        if (generation != pageGeneration) return;
        try {
            JSONObject message = new JSONObject(rawMessage == null ? "{}" : rawMessage);
            String action = message.optString("action", "");
            String callbackId = message.optString("callbackId", "");
            JSONObject payload = message.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            JSONObject finalPayload = payload;
            // Without this entry resolveNativeCallback drops the reply.
            if (!callbackId.isEmpty()) pageCallbacks.put(callbackId, generation);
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

    /**
     * Snapshot of the stored preferences and the in-memory selection, taken before a country
     * switch so a failed live switch can be rolled back.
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

    /**
     * Runs on a worker thread. Each action fills result, and an exception becomes errorResult
     * instead. The callback is resolved once, and after most actions a fresh state is pushed so
     * the page matches the new data.
     */
    private void handleNativeAction(String action, JSONObject request, String callbackId) {
        try {
            JSONObject result = new JSONObject().put("ok", true);
            // Restores the switch and screen first on the UI thread, then loads account data
            // either from cache with a background refresh or with a blocking fetch.
            if ("ready".equals(action)) {
                webReady = true;
                // 先恢复 VPN 开关显示，再按本机 Token 决定进入登录页或应用页。
                runOnUiThread(() -> {
                    restoreVpnDisplay();
                    sendState(sessionToken.isEmpty() ? "login" : "app", "");
                });
                if (sessionToken.isEmpty()) {
                    result.put("message", "未登录");
                } else {
                    // 有缓存的账号态时先交给 WebView，再在后台刷新。
                    JSONObject cached;
                    // The cache is adopted only if the token did not change while it was read, so
                    // a logout in between cannot bring old account data back.
                    String tokenSnapshot = sessionToken;
                    synchronized (appStateLock) {
                        cached = appState != null ? appState : readCachedAppSnapshot();
                        if (cached != null && tokenSnapshot.equals(sessionToken)) {
                            appState = cached;
                        } else {
                            cached = null;
                        }
                    }
                    // The cached path answers the page at once; the background refresh replaces
                    // the data later and, if it fails, the cached session stays on screen.
                    if (cached != null) {
                        result.put("app", appPayloadForUi());
                        new Thread(() -> {
                            try {
                                refreshAccountSnapshot();
                                persistAppSnapshot();
                                refreshConnectionConfigQuietly();
                                readUsageFromAppState();
                                selectDefaultLine();
                                runOnUiThread(() -> {
                                    enforceAccessState();
                                    sendState("app", "");
                                });
                                refreshAppUsageQuietly();
                                measureLineLatencies();
                            } catch (Exception ex) {
                                Log.w(TAG, "ready background refresh failed (kept cached session)", ex);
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
                // Catalog data passes through sanitizeAppPayload like account data.
                result.put("data", sanitizeAppPayload(api.getCatalog()));
            } else if ("record_installation".equals(action)) {
                result.put("data", api.createInstallation());
            } else if ("login".equals(action)) {
                // A rejection whose body asks for registration becomes an ok:false reply carrying
                // that flag and code, so the page can switch to sign-up; other errors go to the
                // general handler.
                String email = request.optString("email", "");
                String password = request.optString("password", "");
                String emailCode = request.optString("code", "");
                String trialOfferToken = request.optString("trialOfferToken", "");
                String deviceLimitRetryToken = request.optString("deviceLimitRetryToken", "");
                final JSONObject session;
                try {
                    session = api.loginOrRegister(email, password, emailCode, trialOfferToken, deviceLimitRetryToken, "");
                } catch (ApiClient.ApiException error) {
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
                    throw error;
                }
                // Adopting the session bumps the refresh sequence, so an account refresh started
                // under the old session is rejected; the token is then stored so a restart can
                // restore it.
                adoptSession(session);
                // Token 写入安全存储，冷启动时可直接恢复。
                SessionTokenStore.storeSessionToken(preferences, sessionToken);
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
                final JSONObject session = api.register(email, password, registerCode, trialOfferToken, "");
                adoptSession(session);
                SessionTokenStore.storeSessionToken(preferences, sessionToken);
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
                // Either key for the new password is accepted, the snake-case one first.
                final JSONObject session = api.confirmPasswordReset(
                    request.optString("email", ""),
                    request.optString("code", ""),
                    firstNonEmpty(request.optString("new_password", ""), request.optString("newPassword", ""))
                );
                adoptSession(session);
                SessionTokenStore.storeSessionToken(preferences, sessionToken);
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
                selectLineFromNative(request.optString("id", request.optString("line_id", request.optString("lineId", ""))));
                result.put("message", "线路已切换");
            } else if ("toggle_vpn".equals(action)) {
                // toggleVpnCommand may block on the network while it refreshes the account; its
                // message becomes the reply.
                result.put("message", toggleVpnCommand(request, result));
            } else if ("vpn_status".equals(action)) {
                result.put("data", vpnStatusPayload());
            } else if ("get_client_settings".equals(action)) {
                result.put("data", clientSettingsPayload());
            } else if ("set_auto_update_rules".equals(action)) {
                // A missing "enabled" means on for rule updates, matching the default in
                // clientSettingsPayload.
                boolean enabled = request.optBoolean("enabled", true);
                preferences.edit().putBoolean(PREF_AUTO_UPDATE_RULES, enabled).apply();
                result.put("data", clientSettingsPayload());
                result.put("message", enabled ? "规则包自动更新已开启" : "规则包自动更新已关闭");
            } else if ("set_start_on_boot".equals(action)) {
                // Boot start defaults to off when "enabled" is missing; turning it on also asks
                // for notification permission where the platform needs it.
                boolean enabled = request.optBoolean("enabled", false);
                preferences.edit().putBoolean(PREF_START_ON_BOOT, enabled).apply();
                if (enabled) requestNotificationPermissionForBootConnect();
                result.put("data", clientSettingsPayload());
                result.put("message", enabled ? "已保存开机后台守护运行偏好" : "已关闭开机后台守护运行偏好");
            } else if ("update_rule_package".equals(action)) {
                DaguoRuleSet.updateRulesManually(this);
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
                result.put("data", api.createOrder(sessionToken, request));
            } else if ("app_order_status".equals(action)) {
                result.put("data", api.getOrder(sessionToken, request.optString("orderId", request.optString("id", ""))));
            } else if ("app_devices".equals(action)) {
                result.put("data", api.appDevices(sessionToken));
            } else if ("remove_device".equals(action)) {
                result.put("data", api.deleteDevice(sessionToken, request.optString("id", request.optString("deviceId", ""))));
            } else if ("set_route_mode".equals(action)) {
                // The live tunnel switches only when the mode changes while a tunnel is active or
                // starting; the preference is saved either way.
                String mode = normalizeRouteMode(request.optString("mode", "rule"));
                if (!currentRouteMode().equals(mode) && (connected || vpnStarting)) applyRouteModeSelector(mode);
                preferences.edit().putString(PREF_ROUTE_MODE, mode).apply();
                result.put("data", clientSettingsPayload());
                result.put("message", "global".equals(mode) ? "全局模式已即时生效" : "规则模式已即时生效");
            } else if ("set_country_preference".equals(action)) {
                // The deadline and connect intent are captured before anything changes, and the
                // old selection is saved before the preferences are rewritten; a new country
                // clears the line choice and turns on fastest-line selection.
                String country = normalizeCountryCode(request.optString("countryCode", request.optString("country_code", "")));
                long deadline = SystemClock.elapsedRealtime() + IN_PLACE_SWITCH_REPLY_BUDGET_MS;
                int intent = connectIntent.get();
                RegionSelection previous = captureRegionSelection();
                SharedPreferences.Editor edit = preferences.edit().remove(PREF_SELECTED_LINE_ID).remove(PREF_SELECTED_LINE_SOURCE);
                if (country.isEmpty()) edit.remove(PREF_COUNTRY_PREFERENCE);
                else edit.putString(PREF_COUNTRY_PREFERENCE, country);
                edit.apply();
                selectedLineId = "";
                autoSelectFastestLine = true;
                selectDefaultLine();
                measureLineLatencies();
                result.put("message", country.isEmpty() ? "已切换至极速模式" : "已切换国家和地区");
                // Only an active or starting tunnel is switched live, with whatever remains of the
                // 70-second reply window.
                if (connected || vpnStarting) applyCountryToActiveTunnel(
                    result, previous, intent, deadline - SystemClock.elapsedRealtime()
                );
                result.put("data", clientSettingsPayload());
            } else if ("set_ai_egress".equals(action)) {
                // The server stores the preference first; with a live tunnel a fresh config is
                // required, and without one the action fails while the old line keeps running.
                if (sessionToken.isEmpty()) {
                    result.put("ok", false).put("message", "请先登录");
                } else {
                    long deadline = SystemClock.elapsedRealtime() + IN_PLACE_SWITCH_REPLY_BUDGET_MS;
                    int intent = connectIntent.get();
                    String country = request.optString("countryCode", request.optString("country_code", ""));
                    JSONObject savedEgress = api.requestAiEgress(sessionToken, country).optJSONObject("aiEgress");
                    boolean shouldApplyLive = connected || vpnStarting;
                    if (savedEgress != null) {
                        JSONObject refreshedConfig = shouldApplyLive ? api.config(sessionToken) : null;
                        // 已连接时必须拿到新配置才能即时生效，否则报错并保持原线路。
                        if (shouldApplyLive && refreshedConfig == null) {
                            throw new IllegalStateException(
                                "AI 线路已保存，但新线路配置未能生效，当前仍在用原线路");
                        }
                        // The fresh config replaces the stored connection section, and the saved
                        // egress is merged into whichever config is now current.
                        JSONObject state = appState;
                        JSONObject live = state != null ? state.optJSONObject("connection") : null;
                        JSONObject target;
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
                // The strategy is fixed; this action only echoes the settings.
                result.put("data", clientSettingsPayload());
                result.put("message", "已固定使用当前选择线路");
            } else if ("logout".equals(action)) { logoutCommand(); result.put("message", "已退出"); }
            else result.put("ok", false).put("message", "暂不支持的原生命令: " + action);
            // State is not pushed after read-only actions; ready pushes its own.
            resolveNativeCallback(callbackId, result);
            if (!"ready".equals(action) && !"catalog".equals(action) && !"check_update".equals(action) && !"vpn_status".equals(action))
                sendState(sessionToken.isEmpty() ? "login" : "app", "");
        } catch (Exception error) { resolveNativeCallback(callbackId, errorResult(error)); }
    }

    /**
     * A manual choice turns off auto selection; an empty id clears the stored choice. Latencies
     * are measured again afterwards.
     */
    private void selectLineFromNative(String lineId) {
        selectedLineId = lineId == null ? "" : lineId;
        autoSelectFastestLine = false;
        SharedPreferences.Editor edit = preferences.edit();
        if (selectedLineId.isEmpty()) edit.remove(PREF_SELECTED_LINE_ID).remove(PREF_SELECTED_LINE_SOURCE);
        else edit.putString(PREF_SELECTED_LINE_ID, selectedLineId).putString(PREF_SELECTED_LINE_SOURCE, SELECTION_SOURCE_MANUAL);
        edit.apply();
        measureLineLatencies();
    }

    /**
     * A stop that belongs to a pending country-switch restart keeps vpnStarting and the watchdog
     * and only clears the live tunnel details; any other stop resets the attempt.
     */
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

    /**
     * Without "connected" the request flips the current state. Connecting refreshes the account
     * first, then checks that no newer toggle or stop arrived meanwhile and that access is
     * allowed.
     */
    private String toggleVpnCommand(JSONObject request, JSONObject result) throws Exception {
        boolean targetConnected = request.optBoolean("connected", !connected);
        int intent = connectIntent.incrementAndGet();
        if (targetConnected) {
            connectRequested = true;
            try {
                refreshAppStateForConnection();
                if (connectIntent.get() != intent) throw new IllegalStateException("连接已取消");
                if (!accessEnabled()) {
                    String reason = accessDisabledReason();
                    disconnectForAccess(reason);
                    result.put("app", appPayloadForUi());
                    throw new IllegalStateException(reason);
                }
            } catch (Exception error) {
                // connectRequested is cleared only if this intent is still current, leaving a
                // newer request's flag in place.
                if (connectIntent.get() == intent) connectRequested = false;
                throw error;
            }
        } else connectRequested = false;
        toggleVpnFromNative(targetConnected, intent);
        return targetConnected ? "正在连接" : "已断开";
    }

    /**
     * Runs on the UI thread. Disconnect is unconditional; connect is skipped if the intent is
     * stale or an attempt is already running, and otherwise arms the watchdog before the consent
     * step.
     */
    private void toggleVpnFromNative(boolean targetConnected, int intent) {
        runOnUiThread(new Runnable() { public void run() {
            if (!targetConnected) {
                cancelConnectionTimeout();
                setVpnStarting(false);
                connected = false;
                stopVpnService(); sendState("app", ""); return;
            }
            if (connectIntent.get() != intent) { sendState("app", ""); return; }
            if (connected || vpnStarting) { sendState("app", ""); return; }
            scheduleConnectionTimeout();
            setVpnStarting(true); sendState("app", ""); requestVpnPermission();
        }});
    }

    /**
     * The strategy mode reported is fixed at "selected".
     */
    private JSONObject clientSettingsPayload() throws Exception {
        return new JSONObject()
            .put("autoUpdateRules", preferences.getBoolean(PREF_AUTO_UPDATE_RULES, true))
            .put("startOnBoot", preferences.getBoolean(PREF_START_ON_BOOT, false))
            .put("routeMode", currentRouteMode())
            .put("strategyMode", "selected")
            .put("countryPreference", currentCountryPreference())
            .put("currentVersion", BuildConfig.VERSION_NAME)
            .put("lastLoginEmail", preferences.getString(PREF_LAST_LOGIN_EMAIL, ""));
    }

    /**
     * 保存上次登录成功的邮箱（去除首尾空白，空值不覆盖）；不是密码，也不是访问令牌。
     */
    private void saveLastLoginEmail(String email) {
        String value = email == null ? "" : email.trim();
        if (!value.isEmpty()) preferences.edit().putString(PREF_LAST_LOGIN_EMAIL, value).apply();
    }

    /**
     * Both starting and stopping end the requested-but-not-started gap, so connectRequested is
     * cleared in either case.
     */
    private void setVpnStarting(boolean starting) {
        vpnStarting = starting;
        connectRequested = false;
    }

    /**
     * The sample holds the app's cumulative traffic counters, with an unsupported -1 reported as
     * 0.
     */
    private JSONObject vpnStatusPayload() throws Exception {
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

    /**
     * Probes six fixed hosts on port 443 one after another, 1800 ms each at most, then grades by
     * successes: four or more is good, two or three warn, fewer bad. Example: 3 of 6 reachable
     * gives "warn" with the partial-failure conclusion.
     */
    private JSONObject networkDiagnosticPayload() throws Exception {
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

    /**
     * Package identity used to compare an update with the installed app; a missing package name
     * becomes empty, which updateArchiveProblem treats as unreadable.
     */
    static final class UpdateArchive {
        final String packageName; final long versionCode;
        final Set<String> currentSigners; final Set<String> signerLineage;
        UpdateArchive(String packageName, long versionCode, Set<String> currentSigners, Set<String> signerLineage) {
            this.packageName = packageName == null ? "" : packageName;
            this.versionCode = versionCode; this.currentSigners = currentSigners; this.signerLineage = signerLineage;
        }
    }

    /**
     * Five rows: the server-observed DNS test, a control-plane reachability row, two public
     * DNS-over-HTTPS probes and a fixed informational row. A failed reachability fetch throws and
     * fails the whole diagnostic action.
     */
    private JSONArray diagnosticLeakTests() throws Exception {
        JSONArray rows = new JSONArray();
        rows.put(probeAuthoritativeDnsLeak());
        JSONObject reachability = fetchJson("/api/clients/dns/leak-test?id=android-control-" + System.currentTimeMillis(), true, "GET", 3000, 4000);
        rows.put(new JSONObject().put("name", "控制面观测").put("ok", reachability.optBoolean("ok", false)).put("detail", "控制域名直连，服务端看到IP " + reachability.optString("observedIp", "unknown")));
        boolean cloudflare = probeDohJson("https://cloudflare-dns.com/dns-query?name=www.google.com&type=A");
        rows.put(new JSONObject().put("name", "Cloudflare DoH").put("ok", cloudflare).put("detail", cloudflare ? "外部 DoH 探测可达" : "外部 DoH 探测失败"));
        boolean google = probeDohJson("https://dns.google/resolve?name=www.google.com&type=A");
        rows.put(new JSONObject().put("name", "Google DoH").put("ok", google).put("detail", google ? "外部 DoH 探测可达" : "外部 DoH 探测失败"));
        rows.put(new JSONObject().put("name", "未知流量兜底").put("ok", true).put("detail", "未知域名默认走当前选择线路，控制域名、内网和中国规则仍直连"));
        return rows;
    }


    /**
     * Asks the server for a test domain, resolves it through the system resolver, waits, then asks
     * which resolver queried it; the row passes only when the status is "observed". Any exception
     * yields a failed row carrying the message.
     */
    private JSONObject probeAuthoritativeDnsLeak() {
        try {
            JSONObject issue = fetchJson("/api/clients/dns/leak-test/start", true, "POST", 3_000, 4_000);
            String domain = issue.optString("domain", "");
            String testId = issue.optString("testId", "");
            if (!domain.isEmpty()) {
                // Resolve the test domain through the system resolver so the server can observe the query.
                try { InetAddress.getAllByName(domain); } catch (Exception ignored) {}
            }
            // Gives the server time to record the query before the result is fetched.
            Thread.sleep(900);
            JSONObject observation = fetchJson("/api/clients/dns/leak-test/result?id=" + testId, true, "GET", 3_000, 4_000);
            String resolver = observation.optJSONObject("observation") == null
                    ? "" : observation.optJSONObject("observation").optString("resolverIp", "");
            boolean observed = "observed".equals(observation.optString("status", ""));
            return new JSONObject().put("name", "真实DNS泄露").put("ok", observed)
                    .put("detail", observed ? "权威DNS看到解析器 " + resolver : "暂未观测到权威DNS查询")
                    .put("domain", domain).put("observation", observation);
        } catch (Exception e) {
            try { return new JSONObject().put("name", "真实DNS泄露").put("ok", false).put("detail", "权威DNS检测失败：" + (e.getMessage() == null ? "unknown" : e.getMessage())); } catch (Exception ignored) {}
        }
        return new JSONObject();
    }

    /**
     * tcpLatencyMs returns at least 1 on success and -1 on failure, so latency > 0 means
     * reachable; the status 200 or 0 is synthesized, not an HTTP code.
     */
    private void addDiagnostic(JSONArray rows, String group, String name, String host, int port) throws Exception {
        long started = System.currentTimeMillis();
        int latency = tcpLatencyMs(host, port, 1800);
        rows.put(new JSONObject().put("group", group).put("name", name).put("target", host)
                .put("ruleTrace", classifyRuleTrace(host)).put("ok", latency > 0)
                .put("status", latency > 0 ? 200 : 0).put("latencyMs", latency > 0 ? latency : 0)
                .put("reason", latency > 0 ? "OK" : "connect failed")
                .put("durationMs", System.currentTimeMillis() - started));
    }

    private JSONObject diagnosticDnsPayload() throws Exception {
        // Fixed DNS policy values reported for diagnostics.
        return new JSONObject()
                .put("mode", "split-fake-ip")
                .put("localServers", new JSONArray().put("223.5.5.5").put("119.29.29.29"))
                .put("proxyRuleDns", "fakeip")
                .put("unknownRuleModeDns", "local")
                .put("ipv6Strategy", "ipv4_only")
                .put("dohDotRollout", "diagnostic-first")
                .put("fallbackFilter", "CN geoip + polluted-range + proxy-domain guard")
                .put("leakProtection", true);
    }

    private JSONObject diagnosticTunPayload() throws Exception {
        return new JSONObject()
                .put("connected", connected)
                .put("interface", connected ? "tun0" : "")
                .put("dnsHijack", true)
                .put("routeMode", currentRouteMode())
                .put("strategyMode", "selected");
    }

    private JSONArray diagnosticStrategyGroups() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("tag", "selected-line").put("label", "当前选择线路").put("type", "fixed"));
    }

    private JSONObject classifyRuleTrace(String host) throws Exception {
        String fqdn = host == null ? "" : host.toLowerCase(Locale.ROOT);
        String group;
        String ruleSet;
        String outbound;
        String dns;
        boolean fakeIp;
        if (fqdn.endsWith("zebralink.app") || fqdn.endsWith("torbeno.shop")) {
            group = "control"; ruleSet = "CONTROL_PLANE_DOMAINS"; outbound = "direct"; dns = "local"; fakeIp = false;
        } else if (fqdn.endsWith("cp.cloudflare.com")) {
            group = "proxy"; ruleSet = "EGRESS_PROBE_DOMAINS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("openai.com") || fqdn.endsWith("chatgpt.com") || fqdn.endsWith("claude.ai") || fqdn.endsWith("gemini.google.com")) {
            group = "proxy"; ruleSet = "AI_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("youtube.com") || fqdn.endsWith("netflix.com") || fqdn.endsWith("spotify.com")) {
            group = "proxy"; ruleSet = "STREAMING_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("google.com") || fqdn.endsWith("github.com") || fqdn.endsWith("telegram.org") || fqdn.endsWith("x.com")) {
            group = "proxy"; ruleSet = "PROXY_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith(".cn") || fqdn.endsWith("apple.com") || fqdn.endsWith("icloud.com")) {
            group = "direct"; ruleSet = "DIRECT_RULE_SETS"; outbound = "direct"; dns = "local"; fakeIp = false;
        } else {
            group = "final"; ruleSet = "MATCH"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        }
        return ruleTrace(group, ruleSet, outbound, dns, fakeIp);
    }

    private JSONObject ruleTrace(String group, String ruleSet, String outbound, String dns, boolean fakeIp) throws Exception {
        return new JSONObject().put("group", group).put("ruleSet", ruleSet).put("outbound", outbound).put("dnsServer", dns).put("fakeIp", fakeIp);
    }

    /**
     * An update is available only with a version name, a path under /android/ ending in .apk, a
     * 64-digit hex hash and a higher version code. Forced means available plus the server flag or
     * running below minimumVersionCode; example: installed 50, published 52, minimum 51 gives
     * available and forced.
     */
    private JSONObject checkAndroidUpdate() throws Exception {
        JSONObject info = fetchJson("/android/latest-android.json");
        latestUpdate = info;
        int version = info.optInt("versionCode", 0);
        int minimumVersionCode = info.optInt("minimumVersionCode", 0);
        String latest = info.optString("versionName", info.optString("version", ""));
        String url = info.optString("url", "").trim(); String sha = info.optString("sha256", "").trim().toLowerCase(Locale.US);
        boolean available = !latest.trim().isEmpty() && url.startsWith("/android/") && url.endsWith(".apk") && sha.matches("^[0-9a-f]{64}$") && version > BuildConfig.VERSION_CODE;
        boolean force = available && (info.optBoolean("forceUpdate", false) || minimumVersionCode > 0 && BuildConfig.VERSION_CODE < minimumVersionCode);
        return new JSONObject()
                .put("available", available)
                .put("forceUpdate", force)
                .put("latestVersion", latest)
                .put("currentVersion", BuildConfig.VERSION_NAME)
                .put("versionCode", version)
                .put("minimumVersionCode", minimumVersionCode)
                .put("notes", info.optString("notes", ""));
    }

    /**
     * Reuses the last manifest, checks the path and hash format again, asks for install permission
     * if missing, then downloads one at a time, checks the hash and package identity, and opens
     * the system installer through the file provider.
     */
    private String installAndroidUpdate() throws Exception {
        JSONObject info = latestUpdate != null ? latestUpdate : fetchJson("/android/latest-android.json");
        int version = info.optInt("versionCode", 0);
        if (version <= BuildConfig.VERSION_CODE) { latestUpdate = info; return "当前已是最新版本 (0.3.58)"; }
        String url = info.optString("url", "/android/zebralink_" + info.optString("versionName", "latest") + ".apk");
        if (!url.startsWith("/android/") || !url.endsWith(".apk")) throw new IOException("更新包地址校验失败，请稍后重试");
        String sha = info.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (!sha.matches("^[0-9a-f]{64}$")) throw new IOException("更新包缺少安全校验值，请稍后重试");
        // Without the install-unknown-apps permission the settings screen opens and the call
        // returns; the user taps update again after granting it.
        if (!getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(settings);
            return "请先允许 ZebraLink 安装更新包，然后再次点击更新";
        }
        if (!updateDownloadInFlight.compareAndSet(false, true)) throw new IllegalStateException("更新包正在下载中，请耐心等待，不要重复点击");
        try {
            removeLegacyExternalUpdates(); File dir = new File(getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("更新包目录不可用，请稍后重试");
            File apk = new File(dir, "zebralink_" + safeUpdateFileLabel(info.optString("versionName", "latest")) + ".apk");
            // A cached file with the expected hash skips the download; a mismatch after
            // downloading deletes the file so the next tap starts clean.
            if (!apk.isFile() || !sha.equals(sha256File(apk))) {
                downloadToFile(url, apk);
                if (!sha.equals(sha256File(apk))) { apk.delete(); throw new IOException("更新包校验失败，请重新点击更新"); }
            }
            // A matching hash is not enough: package name, version and signer must also fit the
            // installed app, or the file is deleted.
            String unsafe = updateArchiveProblem(getPackageName(), installedAppIdentity(), version, readUpdateArchive(apk));
            if (unsafe != null) { apk.delete(); throw new IOException(unsafe); }
            // Report completion to the page before opening the system installer.
            pushUpdateProgress(apk.length(), apk.length(), "installing");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(intent);
        } finally { updateDownloadInFlight.set(false); }
        return "更新包已下载，正在打开系统安装器";
    }

    /**
     * Checks run in order and the first problem's message is returned; null means acceptable. With
     * one signer on each side a rotated key passes: installed A against an archive with lineage
     * [A, B] and current B is accepted. Otherwise the signer sets must be equal, and a published
     * code above zero must equal the archive's.
     */
    static String updateArchiveProblem(String expectedPackage, UpdateArchive current, long publishedVersionCode, UpdateArchive archive) {
        if (archive == null || archive.packageName.isEmpty()) return "更新包无法解析，已删除，请重新点击更新";
        if (!archive.packageName.equals(expectedPackage)) return "更新包不属于本应用，已拒绝安装";
        if (current == null || current.currentSigners.isEmpty() || archive.currentSigners.isEmpty()) return "无法核对更新包签名，已拒绝安装";
        if (archive.versionCode <= current.versionCode) return "更新包版本不高于当前版本，已拒绝安装";
        if (publishedVersionCode > 0 && archive.versionCode != publishedVersionCode) return "更新包版本与发布信息不符，已拒绝安装";
        // With one signer on each side, the update's signing lineage must contain the installed signer;
        // otherwise the signer sets must be equal.
        boolean trusted = current.currentSigners.size() == 1 && archive.currentSigners.size() == 1
                ? archive.signerLineage.containsAll(current.currentSigners)
                : archive.currentSigners.equals(current.currentSigners);
        return trusted ? null : "更新包签名与已安装应用不一致，已拒绝安装";
    }

    private UpdateArchive installedAppIdentity() throws Exception {
        return updateArchiveFrom(getPackageManager().getPackageInfo(getPackageName(), signatureFlags()));
    }

    /**
     * Any failure while reading yields null, which updateArchiveProblem reports as unreadable.
     */
    private UpdateArchive readUpdateArchive(File apk) {
        try { return updateArchiveFrom(getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags())); }
        catch (Exception e) { Log.w(TAG, "Unable to read update package info", e); return null; }
    }

    /**
     * Signing certificate history is available from API 28; older releases expose only the
     * signature array.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * On API 28 and up a single signer's history fills the lineage and its last entry is taken as
     * current; multiple signers count as both current and lineage. Missing signing info gives
     * empty sets, which updateArchiveProblem rejects.
     */
    private static UpdateArchive updateArchiveFrom(PackageInfo packageInfo) throws Exception {
        if (packageInfo == null) return null;
        Set<String> currentSigners = new LinkedHashSet<>();
        Set<String> signerLineage = new LinkedHashSet<>();
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = packageInfo.signingInfo;
            if (signing == null) return new UpdateArchive(packageInfo.packageName, versionCode, currentSigners, signerLineage);
            if (signing.hasMultipleSigners()) {
                for (Signature signer : signing.getApkContentsSigners()) currentSigners.add(certificateSha256(signer));
                signerLineage.addAll(currentSigners);
            } else {
                Signature[] lineage = signing.getSigningCertificateHistory();
                if (lineage != null && lineage.length > 0) {
                    for (Signature signer : lineage) signerLineage.add(certificateSha256(signer));
                    currentSigners.add(certificateSha256(lineage[lineage.length - 1]));
                }
            }
        } else {
            if (packageInfo.signatures != null)
                for (Signature signer : packageInfo.signatures) currentSigners.add(certificateSha256(signer));
            signerLineage.addAll(currentSigners);
        }
        return new UpdateArchive(packageInfo.packageName, versionCode, currentSigners, signerLineage);
    }

    /**
     * Lowercase hex SHA-256 of the certificate bytes, the form compared between installed and
     * downloaded packages.
     */
    private static String certificateSha256(Signature signature) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) hex.append(String.format(Locale.US, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Example: "1.2 beta/x" becomes "1.2_beta_x" and "a..b" becomes "a_b"; null or empty becomes
     * "latest", and longer labels are cut to 40 characters.
     */
    static String safeUpdateFileLabel(String value) {
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
        return safe.isEmpty() ? "latest" : (safe.length() > 40 ? safe.substring(0, 40) : safe);
    }

    /**
     * Deletes update files and partial downloads named like these from external app storage;
     * downloads here are written to the cache directory instead. Errors are ignored.
     */
    private void removeLegacyExternalUpdates() {
        try {
            File dir = getExternalFilesDir(null);
            File[] entries = dir == null ? null : dir.listFiles();
            if (entries == null) return;
            for (File file : entries) {
                String name = file.getName();
                if (name.startsWith("zebralink_") && (name.endsWith(".apk") || name.endsWith(".apk.part"))) file.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Percent is capped at 100 and is -1 when the total is unknown; example: 3 MB of 12 MB gives
     * 25. The script is skipped if the page changed before the UI thread runs it.
     */
    private void pushUpdateProgress(long received, long total, String phase) {
        try {
            JSONObject progress = new JSONObject().put("received", received).put("total", total)
                    .put("percent", total > 0 ? (int) Math.min(100, received * 100 / total) : -1)
                    .put("phase", phase);
            final String script = "window.__DAGUO_UPDATE_PROGRESS && window.__DAGUO_UPDATE_PROGRESS(" + progress + ");";
            final int generation = pageGeneration;
            runOnUiThread(() -> {
                if (generation == pageGeneration && webView != null) webView.evaluateJavascript(script, null);
            });
        } catch (Exception ignored) {}
    }

    /** Opens a payment or browser URL in an external app. */
    private String openExternalUrl(String value) {
        // Only web links and the listed payment-app schemes are opened; anything else throws, so
        // the page receives the error message.
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("支付地址为空");
        String lower = url.toLowerCase(Locale.US);
        if (!(lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("alipays://")
                || lower.startsWith("alipay://") || lower.startsWith("weixin://") || lower.startsWith("wechat://"))) {
            throw new IllegalArgumentException("不支持的支付地址");
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return "已打开支付页面";
        } catch (Exception e) {
            Log.w("DaguoWeb", "openExternalUrl failed: " + e.getClass().getSimpleName());
            throw new IllegalStateException("没有可用的浏览器或支付应用，请复制链接到浏览器打开");
        }
    }

    /**
     * Empty text or a missing clipboard service throws, so the page receives an error reply.
     */
    private String copyToClipboard(String text) {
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

    /**
     * Convenience overloads: no app headers, GET, and 8 s connect and 12 s read timeouts unless
     * given.
     */
    private JSONObject fetchJson(String url) throws Exception {
        return fetchJson(url, false);
    }

    private JSONObject fetchJson(String url, boolean appClient) throws Exception {
        return fetchJson(url, appClient, "GET");
    }

    private JSONObject fetchJson(String path, boolean appClient, String method) throws Exception {
        return fetchJson(path, appClient, method, 8000, 12000);
    }

    /**
     * Tries the candidate base URLs in turn; GET and HEAD move on after a failure, while other
     * methods stop at the first, so a request that may have reached the server is not sent twice.
     * The last error is rethrown.
     */
    private JSONObject fetchJson(String path, boolean appClient, String method, int connectTimeout, int readTimeout) throws Exception {
        // Only idempotent requests are retried against the next candidate URL.
        boolean safeMethod = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
        Exception last = null;
        for (String option : AppConfig.candidateApiUrls(path)) {
            try {
                return fetchJsonOnce(option, appClient, method, connectTimeout, readTimeout);
            } catch (Exception error) {
                last = error;
                Log.w(TAG, "fetchJson failed via " + option, error);
                if (!safeMethod) {
                    break;
                }
            }
        }
        if (last != null) {
            throw last;
        }
        throw new IOException("No API URL available");
    }

    /**
     * One request per call; a POST sends an empty body by opening and closing the output stream.
     * Error statuses make getInputStream throw, and a body that is not a JSON object throws while
     * parsing.
     */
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
        // App headers are added only for calls that ask for them, such as the DNS leak-test
        // endpoints.
        if (appClient) {
            connection.setRequestProperty("X-VPN01-Platform", "android");
            connection.setRequestProperty("X-VPN01-App-Token", "APP_CLIENT_TOKEN_PLACEHOLDER");
            connection.setRequestProperty("X-VPN01-App-Version", BuildConfig.VERSION_NAME);
        }
        try {
            if ("POST".equals(method)) {
                connection.getOutputStream().close();
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return new JSONObject(new String(readAll(inputStream), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Passes when the answer parses and has Status 0 or an Answer field; a missing Status counts
     * as 1. Any exception gives false.
     */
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
        // The target is deleted first so an older file cannot be taken for the new one. Attempts
        // cycle rounds × candidates × routes; with two candidate URLs and one route that is eight
        // tries, each resuming from the partial file.
        target.delete();
        File partial = new File(target.getPath() + ".part");
        String[] candidates = AppConfig.candidateApiUrls(url);
        Exception last = null;
        for (int cycle = 0; cycle < UPDATE_DOWNLOAD_ROUNDS; cycle++) {
            for (String option : candidates) {
                for (Proxy route : downloadRoutes()) {
                    long before = partial.isFile() ? partial.length() : 0L;
                    try {
                        downloadChunk(option, partial, route);
                        // The rename publishes the file only after a complete transfer.
                        if (!partial.renameTo(target)) {
                            throw new IOException("更新包写入失败");
                        }
                        return;
                    } catch (Exception error) {
                        last = error;
                        long after = partial.isFile() ? partial.length() : 0L;
                        // Keep whatever arrived so the next attempt can resume.
                        Log.w(TAG, "download failed via " + option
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
        // Proxy.NO_PROXY connects directly, ignoring any HTTP proxy the system would otherwise
        // apply.
        return new Proxy[] { Proxy.NO_PROXY };
    }

    /**
     * Fetches the package in a single attempt with finite timeouts, resuming from the
     * partial file when it already holds data.
     */
    private void downloadChunk(String url, File partial, Proxy route) throws Exception {
        // The status decides how to write: 206 appends after the bytes on disk, 200 means the
        // range was ignored and the file restarts from zero, and 416 with a partial file counts as
        // complete, left to the caller's hash check. Other statuses throw. Example: 5,000,000
        // bytes on disk plus a 206 Content-Length of 3,000,000 gives a total of 8,000,000.
        long resumeFrom = partial.isFile() ? partial.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(route);
        connection.setConnectTimeout(UPDATE_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(UPDATE_READ_TIMEOUT_MS);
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
            long lastReport = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    received += read;
                    long now = System.currentTimeMillis();
                    // Progress is pushed at most once every 800 ms.
                    if (now - lastReport >= 800) {
                        pushUpdateProgress(received, total, "downloading");
                        lastReport = now;
                    }
                }
            }
            // A stream can end cleanly yet short: that is a truncated file, not success.
            if (total > 0 && received != total) {
                // Example: a reply promising 8 MB that ends after 6 MB throws with "6/8 MB"; an
                // unknown length skips this check.
                throw new IOException("下载中断（已收到 " + (received >> 20) + "/" + (total >> 20) + " MB）");
            }
            pushUpdateProgress(received, total > 0 ? total : received, "downloaded");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A missing, blank or non-numeric header gives -1, meaning unknown length.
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

    /**
     * Maps common network failures to short user messages; otherwise the exception's message, or
     * its class name when there is none.
     */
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

    /**
     * Streams the file through SHA-256 and returns lowercase hex, the format the manifest's sha256
     * is compared in.
     */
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
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * ApiException bodies go to the page as data so it can read server error codes; failing to
     * build the object gives an empty reply.
     */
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

    /**
     * Removing the entry makes a callback resolve once; an unknown id, or one from a released
     * page, gets no reply. The id is JSON-quoted before it goes into the script.
     */
    private void resolveNativeCallback(String callbackId, JSONObject result) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        Integer generation = pageCallbacks.remove(callbackId);
        if (generation == null) {
            return;
        }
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

    /**
     * A 15-second watchdog reports a timeout unless the worker has finished; the worker moves the
     * generation past its own value when done, so the watchdog sees a mismatch. A newer call also
     * silences an older one's watchdog and results.
     */
    public void refreshAccount() {
        final int generation = ++refreshGeneration;
        connectionHandler.postDelayed(() -> {
            if (generation != refreshGeneration) {
                return;
            }
            Log.w(TAG, "refreshAccount timeout");
            if (appState == null) {
                sendState(sessionToken.isEmpty() ? "login" : "loading", "刷新配置超时，请检查网络后重试");
            } else {
                sendState("app", "配置刷新超时，已使用本地缓存");
            }
        }, 15000L);
        new Thread(() -> {
            try {
                Log.i(TAG, "refreshAccount start");
                refreshAccountSnapshot();
                refreshConnectionConfigQuietly();
                readUsageFromAppState();
                selectDefaultLine();
                enforceAccessState();
                // A newer refresh started meanwhile owns the screen, so this one stops without
                // sending state.
                if (generation != refreshGeneration) {
                    return;
                }
                refreshGeneration = generation + 1;
                Log.i(TAG, "refreshAccount success lines=" + lines().length());
                sendState("app", "");
                refreshAppUsageQuietly();
                measureLineLatencies();
            } catch (Exception error) {
                if (generation != refreshGeneration) {
                    return;
                }
                refreshGeneration = generation + 1;
                Log.e(TAG, "refreshAccount failed", error);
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

    /**
     * Snapshots token and account, fetches the connection config, and stores it only if neither
     * changed meanwhile. Failures are not thrown; they go to the page as a sync error.
     */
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
                // A logout or a newer account object means this config belongs to stale data and
                // is dropped.
                if (!token.equals(sessionToken) || app != appState) {
                    return;
                }
                app.put("connection", connection);
            }
            publishAppSnapshot(token, app, "");
            JSONArray lines = connection.optJSONArray("lines");
            Log.i(TAG, "app config lines=" + (lines == null ? 0 : lines.length()));
        } catch (Exception error) {
            publishAppSnapshot(token, app, "AI 线路暂时获取失败，请重试");
            Log.w(TAG, "Unable to refresh app config", error);
        }
    }

    /**
     * A null "app" leaves appState null, which later steps treat as no account data.
     */
    private void adoptSession(JSONObject session) {
        synchronized (appStateLock) {
            sessionToken = session.optString("sessionToken", "");
            appState = session.optJSONObject("app");
            // A freshly adopted session supersedes any account refresh still in flight.
            lastAppliedAccountRefresh = accountRefreshSequence.incrementAndGet();
        }
    }

    /**
     * The sequence number is drawn before the network call; a result is applied only if the token
     * is unchanged and no newer refresh applied first. Example: refreshes 5 and 6 start, 6
     * applies, then 5 returns and throws. On failure the current data is published again with an
     * error unless a newer refresh has already applied.
     */
    private void refreshAccountSnapshot() throws Exception {
        String token = sessionToken;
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
                if (!token.equals(sessionToken) || requestSequence < lastAppliedAccountRefresh) {
                    throw new IllegalStateException("账户已更新，请重试");
                }
                appState = app;
                lastAppliedAccountRefresh = requestSequence;
            }
            publishAppSnapshot(token, app, "");
        } catch (Exception error) {
            synchronized (appStateLock) {
                if (requestSequence >= lastAppliedAccountRefresh) {
                    publishAppSnapshot(token, appState, "AI 线路暂时获取失败，请重试");
                }
            }
            throw error;
        }
    }

    /**
     * Renders on the UI thread only while the page is ready and this token and account object are
     * still current.
     */
    private void publishAppSnapshot(String token, JSONObject app, String error) {
        if (token.isEmpty() || app == null) {
            return;
        }
        runOnUiThread(() -> {
            // Render only if the page is ready and the snapshot still matches the current session.
            synchronized (appStateLock) {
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

    /**
     * Order: account, then connection config, then the boot policy taken from the fresh config,
     * usage, and finally the line choice built on all of them.
     */
    private void refreshAppStateForConnection() throws Exception {
        if (sessionToken.isEmpty()) {
            throw new IllegalStateException("请先登录后再连接");
        }
        // Refresh the account, then the connection policy, before choosing a line.
        refreshAccountSnapshot();
        refreshConnectionConfigQuietly();
        BootConnect.rememberPolicy(preferences, planner().connection());
        readUsageFromAppState();
        selectDefaultLine();
    }

    /**
     * A fresh planner over the stored preferences and appState, seeded with the in-memory
     * selection; its changes reach this activity only through selectDefaultLine.
     */
    private ConnectPlanner planner() {
        ConnectPlanner planner = new ConnectPlanner(preferences, appState);
        planner.selectedLineId = selectedLineId;
        planner.autoSelectFastestLine = autoSelectFastestLine;
        planner.currentUriProfile = currentUriProfile;
        return planner;
    }

    /**
     * Copies back the three fields the planner may change.
     */
    public void selectDefaultLine() {
        ConnectPlanner planner = planner();
        planner.selectDefaultLine();
        selectedLineId = planner.selectedLineId;
        autoSelectFastestLine = planner.autoSelectFastestLine;
        currentUriProfile = planner.currentUriProfile;
    }
    /**
     * These delegates build a new planner per call, so each reads the latest appState and
     * preferences.
     */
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
     * Notification permission is a runtime permission from API 33; the request runs on the UI
     * thread and is skipped when already granted.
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
                Log.w(TAG, "Unable to request notification permission", exc);
            }
        });
    }

    /**
     * Drops an active or starting tunnel when the account no longer allows access; idle states are
     * left alone.
     */
    private void enforceAccessState() {
        if (!accessEnabled() && (connected || vpnStarting)) {
            disconnectForAccess(accessDisabledReason());
        }
    }

    /**
     * Stops the service and shows the reason as the message.
     */
    private void disconnectForAccess(String reason) {
        cancelConnectionTimeout();
        setVpnStarting(false);
        connected = false;
        stopVpnService();
        sendState("app", reason);
    }

    /**
     * Null or empty ids give false; otherwise it scans for an entry with the same id.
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
     * VpnService.prepare returns null once consent exists, so the service starts at once;
     * otherwise the bars are restyled and the dialog opens 300 ms later.
     */
    public void requestVpnPermission() {
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            waitingForVpnPermission = true;
            showSystemChromeForVpnDialog();
            sendState("app", "请在系统弹窗中点击允许");
            connectionHandler.postDelayed(() -> startActivityForResult(permission, VPN_PERMISSION_REQUEST), 300);
        } else {
            startVpnService();
        }
    }

    /**
     * Any consent result ends the wait and restyles the bars; granted starts the service, refused
     * ends the attempt with a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST) {
            waitingForVpnPermission = false;
            applyImmersiveChrome();
        }
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            Log.i(TAG, "VPN permission granted");
            startVpnService();
        } else if (requestCode == VPN_PERMISSION_REQUEST) {
            Log.w(TAG, "VPN permission denied result=" + resultCode);
            cancelConnectionTimeout();
            setVpnStarting(false);
            connected = false;
            sendState("app", "VPN 权限未授权");
        }
    }

    /**
     * Checks access again and asks the planner for connect extras, where false means the selected
     * line has no usable config. The watchdog is armed before the service starts, and a start
     * failure rolls the flags back.
     */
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
     * Bumping the intent cancels pending connect and restart steps, and clearing the pending
     * switch makes the next stop broadcast reset the display.
     */
    public void stopVpnService() {
        connectIntent.incrementAndGet();
        pendingSwitchRestartIntent = 0;
        DaguoVpnService.stopActiveTunnel();
        stopService(new Intent(this, DaguoVpnService.class));
        stopRealtimeUpdates();
    }

    /**
     * Applied inside the running tunnel without a restart; a failure propagates to the action's
     * error reply.
     */
    private void applyRouteModeSelector(String routeMode) throws Exception {
        DaguoVpnService.applyRouteMode(routeMode);
        Log.i(TAG, "Rust route mode applied without restarting VPN: " + routeMode);
    }

    /**
     * stopVpnService clears pendingSwitchRestartIntent, so the new intent is recorded after it; a
     * stop broadcast during the 700 ms pause then keeps the starting state. The restart runs only
     * if no newer toggle or stop arrived.
     */
    private void restartVpnServiceForCountryPreference() {
        cancelConnectionTimeout();
        stopVpnService();
        int restartIntent = connectIntent.incrementAndGet();
        pendingSwitchRestartIntent = restartIntent;
        connected = false;
        setVpnStarting(true);
        sendState("app", "正在切换国家和地区...");
        connectionHandler.postDelayed(new Runnable() {
            @Override public void run() {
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
     * If the planner cannot build extras, nothing is sent and NOT_APPLIED is returned. Example:
     * with 69,000 ms of budget left, the service is given 66,000 ms.
     */
    private DaguoVpnService.ConnectionUpdateOutcome updateActiveTunnel(long budgetMs) {
        Intent updateIntent = new Intent();
        DaguoVpnService.ConnectionUpdateOutcome outcome = planner().putConnectExtras(updateIntent)
                ? DaguoVpnService.applyConnectionUpdate(updateIntent, budgetMs - IN_PLACE_UPDATE_REPLY_MARGIN_MS)
                : DaguoVpnService.ConnectionUpdateOutcome.NOT_APPLIED;
        Log.i(TAG, "in-place connection update: " + outcome);
        return outcome;
    }

    /**
     * Maps the service outcome to the reply; KEPT_OLD_POOLS and NOT_APPLIED mark the reply failed
     * because the old line is still in use.
     */
    private void applyAiEgressToActiveTunnel(JSONObject output, int intent, long budgetMs) throws Exception {
        DaguoVpnService.ConnectionUpdateOutcome outcome = updateActiveTunnel(budgetMs);
        switch (outcome) {
            case UPDATED:
                output.put("message", "AI 线路已更新");
                break;
            case SUPERSEDED:
                output.put("message", "AI 线路偏好已保存");
                break;
            case RESTART_REQUIRED:
                boolean started = restartVpnIfStillCurrent(intent);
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
     * UPDATED and a restart keep the new choice; NOT_APPLIED and KEPT_OLD_POOLS roll back to the
     * previous selection and fail the reply; the remaining outcomes leave the new preference saved
     * for the next connect.
     */
    private void applyCountryToActiveTunnel(JSONObject output, RegionSelection previous, int intent, long budgetMs) throws Exception {
        String countryCode = currentCountryPreference();
        DaguoVpnService.ConnectionUpdateOutcome outcome = updateActiveTunnel(budgetMs);
        switch (outcome) {
            case UPDATED:
                return;
            case RESTART_REQUIRED:
                restartVpnIfStillCurrent(intent);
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
                preferences.getString(PREF_COUNTRY_PREFERENCE, ""),
                preferences.getString(PREF_SELECTED_LINE_ID, ""),
                preferences.getString(PREF_SELECTED_LINE_SOURCE, ""),
                selectedLineId,
                autoSelectFastestLine);
    }

    /**
     * Rolls back only if the stored country is still the one this switch set, so a later switch by
     * the user is not undone.
     */
    private void restoreRegionSelection(RegionSelection previous, String expectedCountryCode) {
        if (!currentCountryPreference().equals(expectedCountryCode)) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (previous.country.isEmpty()) editor.remove(PREF_COUNTRY_PREFERENCE);
        else editor.putString(PREF_COUNTRY_PREFERENCE, previous.country);
        if (previous.lineId.isEmpty()) editor.remove(PREF_SELECTED_LINE_ID);
        else editor.putString(PREF_SELECTED_LINE_ID, previous.lineId);
        if (previous.lineSource.isEmpty()) editor.remove(PREF_SELECTED_LINE_SOURCE);
        else editor.putString(PREF_SELECTED_LINE_SOURCE, previous.lineSource);
        editor.apply();
        selectedLineId = previous.selectedLineId;
        autoSelectFastestLine = previous.autoSelectFastestLine;
        selectDefaultLine();
    }

    /**
     * Hops to the UI thread and waits up to 2 seconds; returns false if the intent went stale, the
     * tunnel is idle, or the UI thread did not run the step in time.
     */
    private boolean restartVpnIfStillCurrent(int intent) {
        AtomicBoolean restarted = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                if (connectIntent.get() != intent || (!connected && !vpnStarting)) {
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

    /**
     * Removing first keeps a single pending watchdog; the delay is recomputed from the current
     * smart pool.
     */
    public void scheduleConnectionTimeout() {
        connectionHandler.removeCallbacks(connectionTimeout);
        connectionHandler.postDelayed(connectionTimeout, foregroundConnectTimeoutMs(currentSmartPool()));
    }

    /**
     * One candidate's worst case, doubled, plus margin, clamped to 60–180 s. Defaults: 15,000 +
     * 18,000 + 8,500 = 41,500, doubled plus 10,000 = 93,000 ms. Values outside their ranges use
     * the fallbacks, and the smallest inputs (100 and 3,000) give 33,200, raised to 60,000.
     */
    static long foregroundConnectTimeoutMs(JSONObject smartPool) {
        if (smartPool == null) {
            return DEFAULT_FOREGROUND_CONNECT_TIMEOUT_MS;
        }
        JSONObject core = smartPool.optJSONObject("zebraCore");
        long startupWaitMs = boundedLong(core == null ? -1L : core.optLong("startupWaitMs", -1L), 100L, 60_000L, 15_000L);
        long initialDeadlineMs = boundedLong(smartPool.optLong("initialConnectDeadlineMs", -1L), 3_000L, 19_000L, 18_000L);
        long candidateWorstCaseMs = startupWaitMs + initialDeadlineMs + EGRESS_PROBE_OVERSHOOT_MS;
        long calculatedTimeoutMs = candidateWorstCaseMs * 2L + CONNECT_TIMEOUT_MARGIN_MS;
        return Math.max(DEFAULT_FOREGROUND_CONNECT_TIMEOUT_MS, Math.min(MAX_FOREGROUND_CONNECT_TIMEOUT_MS, calculatedTimeoutMs));
    }

    /**
     * Null when there is no account, connection section or smart pool.
     */
    private JSONObject currentSmartPool() {
        JSONObject state = appState;
        JSONObject connection = state == null ? null : state.optJSONObject("connection");
        return connection == null ? null : connection.optJSONObject("smartPool");
    }

    public void cancelConnectionTimeout() {
        connectionHandler.removeCallbacks(connectionTimeout);
    }

    /**
     * Delayed by 300 ms, and reads webSystemBars when it runs so a replaced page uses its own
     * instance.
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

    /**
     * Runs on the UI thread: clears the session, resets the usage display, stops the service and
     * shows the login screen.
     */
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
     * Under the lock the token and account are cleared, the sequence bump rejects refreshes still
     * in flight, and the cached snapshot is removed; the old token is returned for the server
     * logout.
     */
    private String clearLocalSession() {
        synchronized (appStateLock) {
            String token = sessionToken;
            sessionToken = "";
            appState = null;
            lastAppliedAccountRefresh = accountRefreshSequence.incrementAndGet();
            SessionTokenStore.clearSession(preferences);
            preferences.edit().remove(PREF_CACHED_APP).apply();
            return token;
        }
    }

    /**
     * Clears the session on the worker thread, runs the UI teardown and waits up to 5 s, then
     * tells the server with the old token; a server failure is only logged.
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
                Log.w(TAG, "server device slot release failed during logout", exc);
            }
        }
    }

    /**
     * Builds the payload on the calling thread; the render runs on the UI thread only if the
     * token, page generation and readiness still hold. Any exception drops this update silently.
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
            // Whole seconds since connecting, 0 when not connected.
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
            String js = "window.__DAGUO_RENDER && window.__DAGUO_RENDER(" + state + ");";
            runOnUiThread(new Runnable() { public void run() {
                if (!token.equals(sessionToken)) return;
                if (generation == pageGeneration && webReady && webView != null) webView.evaluateJavascript(js, null);
            }});
        } catch (Exception ignored) {}
    }

    /**
     * Without a session the result is always "login"; with one, a request for "login" or nothing
     * becomes "app". Example: (true, "loading") stays "loading".
     */
    static String screenForSession(boolean authenticated, String requestedScreen) {
        if (!authenticated) {
            return "login";
        }
        return requestedScreen == null || requestedScreen.isEmpty() || "login".equals(requestedScreen)
                ? "app"
                : requestedScreen;
    }

    private JSONArray linesForUi() {
        return linesForUi(lines());
    }

    /**
     * Copies only display fields, so connect URIs do not reach the page through this list. A line
     * is marked selected when its id matches, or when nothing is selected and it comes first. An
     * empty list yields a single smart-connect placeholder.
     */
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
                // Lines without a ranked country get Integer.MAX_VALUE and sort last.
                line.put("countryRank", rankMap.getOrDefault(lineCountryCode, Integer.MAX_VALUE));
                line.put("region", raw.optString("region", fallbackRegion(i)));
                line.put("tier", raw.optString("tier", ""));
                line.put("status", localStatusText(raw));
                line.put("statusLabel", localStatusText(raw));
                line.put("selected", raw.optString("id", "").equals(selectedLineId) || (selectedLineId.isEmpty() && i == 0));
                output.put(line);
            } catch (Exception ignored) {}
        }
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

    /**
     * Success sets latency and duration to the same value; failure uses latency -1 and keeps how
     * long the attempt took.
     */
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
        // Example: lines in JP at 80 ms, HK at 40 ms and an untested SG give HK 0, JP 1, SG 2;
        // lines without a country code are skipped.
        final Map<String, Integer> bestPing = new HashMap<String, Integer>();
        final Map<String, Integer> firstIndex = new HashMap<String, Integer>();
        List<String> countries = new ArrayList<String>();
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject line = source.optJSONObject(index);
            if (line == null) continue;
            String country = lineCountryCode(line);
            if (country.isEmpty()) continue;
            if (!firstIndex.containsKey(country)) {
                firstIndex.put(country, index);
                countries.add(country);
            }
            Integer local = localPingMs.get(line.optString("id", ""));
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

    /**
     * Stores only with a token and a user object; the connection section is left out of the stored
     * copy and comes back with the next refresh.
     */
    private void persistAppSnapshot() {
        try {
            synchronized (appStateLock) {
                if (sessionToken.isEmpty() || appState == null || appState.optJSONObject("user") == null) return;
                JSONObject snapshot = sanitizeAppPayload(appState);
                snapshot.remove("connection");
                preferences.edit().putString(PREF_CACHED_APP, snapshot.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Corrupt text or a snapshot without "user" yields null, which makes ready do a blocking
     * fetch.
     */
    private JSONObject readCachedAppSnapshot() {
        try {
            String text = preferences.getString(PREF_CACHED_APP, "");
            if (text == null || text.isEmpty()) return null;
            JSONObject snapshot = new JSONObject(text);
            return snapshot.optJSONObject("user") == null ? null : snapshot;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Deep copy through toString so the live account object stays untouched; strips the listed
     * fields and replaces lines with their display form. Any failure returns an empty object.
     */
    private JSONObject sanitizeAppPayload(JSONObject raw) {
        try {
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

    /**
     * The email if set, else the name, else empty.
     */
    private String userEmail() {
        JSONObject state = appState;
        JSONObject user = state == null ? null : state.optJSONObject("user");
        String email = user == null ? "" : user.optString("email", "");
        String name = user == null ? "" : user.optString("name", "");
        return !email.isEmpty() ? email : (!name.isEmpty() ? name : "");
    }


    public void readUsageFromAppState() {
        JSONObject state = appState;
        JSONObject user = state == null ? null : state.optJSONObject("user");
        applyUsagePayload(user == null ? null : user.optJSONObject("usage"));
    }

    /**
     * The token is captured inside the thread; a reply arriving after a logout or account switch
     * is discarded.
     */
    public void refreshAppUsageQuietly() {
        if (sessionToken.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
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

    /**
     * Null resets every field to a placeholder. Totals are shown only when "reliable" is true,
     * while reset text and time are shown either way.
     */
    private void applyUsagePayload(JSONObject payload) {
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

    /**
     * A CDN line with a server ping shows the cloud reference label; otherwise the local probe
     * status maps to normal, testing, failed or untested.
     */
    private String localStatusText(JSONObject line) {
        if (isCdnEntryLine(line) && line.optInt("pingMs", 0) > 0) return "云端参考";
        String status = localPingStatus.get(line.optString("id", ""));
        if ("good".equals(status)) return "正常";
        if ("testing".equals(status)) return "测速中";
        if (status != null && !status.isEmpty()) return "异常";
        return "待测";
    }

    /**
     * Either the explicit flag, or a protocol containing "ws" whose URI or endpoint contains
     * "cdn"; example: protocol "ws" with endpoint "cdn.host" counts.
     */
    private boolean isCdnEntryLine(JSONObject line) {
        if (line != null && line.optBoolean("cdnEnabled", false)) return true;
        String protocol = line == null ? "" : line.optString("protocol", "").toLowerCase(Locale.US);
        String connectUri = line == null ? "" : line.optString("connectUri", "").toLowerCase(Locale.US);
        String endpoint = line == null ? "" : line.optString("endpoint", "").toLowerCase(Locale.US);
        return protocol.contains("ws") && (connectUri.contains("cdn") || endpoint.contains("cdn"));
    }

    /**
     * Names used when the server omits one; index 0 and indexes from 4 up share the first label.
     */
    private String fallbackLineName(int index) {
        if (index == 1) return "东京 01";
        if (index == 2) return "新加坡 01";
        if (index == 3) return "备用 01";
        return "香港 01";
    }

    private String fallbackRegion(int index) {
        if (index == 1) return "日本";
        if (index == 2) return "新加坡";
        if (index == 3) return "Ping 未测";
        return "香港";
    }

    /**
     * Returns 0 when the platform dimension is not defined.
     */
    private int systemBarHeight(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id <= 0) return 0;
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Removes any pending tick, computes the fields once right away and schedules the next tick in
     * one second.
     */
    public void startRealtimeUpdates() {
        realtimeHandler.removeCallbacks(realtimeTick);
        updateRealtimeFields();
        realtimeHandler.postDelayed(realtimeTick, 1000);
    }

    /**
     * Resets baselines and display strings, so the next session starts from zero.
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

    /**
     * Speeds are deltas since the previous tick; example: 1,048,576 more bytes after 1,000 ms
     * shows "1.00 MB/s". An unsupported counter shows "--". Download samples also feed the goodput
     * window.
     */
    public void updateRealtimeFields() {
        long now = System.currentTimeMillis();
        if (connectedSinceMs > 0) {
            long seconds = Math.max(0, (now - connectedSinceMs) / 1000);
            connectedDuration = formatDuration(seconds);
        }
        long trafficBytes = currentTrafficBytes();
        long rxBytes = currentRxBytes();
        long txBytes = currentTxBytes();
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
                        if (goodputStartedAt <= 0) goodputStartedAt = lastTrafficAtMs;
                        goodputBytes += intervalRx;
                        long windowMs = now - goodputStartedAt;
                        // Example: 262,144 bytes over a 2,000 ms window gives 262,144 × 8 /
                        // 1,000,000 / 2 ≈ 1.05 Mbps; rates of 1,000 Mbps or more are thrown out
                        // but still close the window.
                        if (goodputBytes >= GOODPUT_MIN_BYTES && windowMs > 0) {
                            double mbps = goodputBytes * 8.0 / 1_000_000.0 / (windowMs / 1000.0);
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

    /**
     * -1 when either direction is unsupported; otherwise the sum of both.
     */
    public long currentTrafficBytes() {
        long rxBytes = currentRxBytes();
        long txBytes = currentTxBytes();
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

    /**
     * Examples: 512 gives "512 B", 1,536 gives "1.5 KB", 15,728,640 gives "15 MB".
     */
    private String formatBytesValue(long value) {
        double bytes = Math.max(0, value);
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes = bytes / 1024;
            unit++;
        }
        if (unit == 0) return String.format(Locale.US, "%.0f %s", bytes, units[unit]);
        if (bytes >= 10) return String.format(Locale.US, "%.0f %s", bytes, units[unit]);
        return String.format(Locale.US, "%.1f %s", bytes, units[unit]);
    }

    /**
     * Example: 3,725 seconds gives "01:02:05"; hours do not wrap at 24.
     */
    private String formatDuration(long seconds) {
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Example: 1,536 B/s gives "1.5 KB/s" and 2,097,152 gives "2.00 MB/s".
     */
    private String formatSpeed(double bytesPerSecond) {
        if (bytesPerSecond < 1024) return String.format(Locale.US, "%.0f B/s", bytesPerSecond);
        if (bytesPerSecond < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024);
        return String.format(Locale.US, "%.2f MB/s", bytesPerSecond / 1024 / 1024);
    }

    /**
     * A new generation invalidates results of older probes. The first pass marks probeable lines
     * as testing and clears CDN or relay lines, which are not probed; the second starts one thread
     * per probeable line, and the thread finishing last reports and may start the speed test.
     */
    public void measureLineLatencies() {
        final JSONArray source = lines();
        final int generation = pingGeneration.incrementAndGet();
        if (source.length() == 0) return;
        int pending = 0;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject line = source.optJSONObject(index);
            if (line == null) continue;
            String id = line.optString("id", "");
            String connectUri = line.optString("connectUri", "");
            if (id.isEmpty() || connectUri.isEmpty()) continue;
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
                    // A stale result is dropped without touching the counter, which the new
                    // generation has already reset.
                    if (generation != pingGeneration.get()) return;
                    localProbeDurationMs.put(id, result.durationMs);
                    if (result.ok) {
                        localPingMs.put(id, result.latencyMs);
                        localPingStatus.put(id, "good");
                    } else {
                        localPingMs.remove(id);
                        localPingStatus.put(id, result.status);
                    }
                    // A fresh result may change the auto-selected line, so selection and rendering
                    // run on the UI thread after every probe.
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
        // Compares today's local date, formatted yyyy-MM-dd, with the stored day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()).equals(preferences.getString(PREF_LAST_SPEEDTEST_DAY, ""));
    }

    // 是否处于已验证的 Wi-Fi 网络；查询异常时按非 Wi-Fi 处理
    private boolean onWifi() {
        // Any error counts as not being on Wi-Fi.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Requires the opt-in flag, a connection, validated Wi-Fi, no run today and a selected line.
     * Example: 8,000,000 bytes in 4,000 ms gives 16 Mbps; runs under a second or under 2,000,000
     * bytes report nothing, and the day is marked only after the report succeeds.
     */
    private void maybeRunSpeedTest() {
        if (speedTestRunning || !connected || !preferences.getBoolean(PREF_SPEEDTEST_ENABLED, true)) return;
        if (!onWifi()) return;                               // never on cellular
        if (speedTestDoneToday()) return;                    // at most once per local day
        final String lineId = selectedLineId;
        if (lineId == null || lineId.isEmpty()) return;
        speedTestRunning = true;
        new Thread(new Runnable() { public void run() {
            double mbps = 0.0;
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(SPEEDTEST_URL).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                long start = System.currentTimeMillis(), bytes = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[32768]; int read;
                    while ((read = input.read(buffer)) > 0) {
                        bytes += read;
                        if (System.currentTimeMillis() - start > 20000) break; // hard cap ~20s
                    }
                }
                long ms = System.currentTimeMillis() - start;
                if (ms >= 1000 && bytes >= 2_000_000) mbps = (bytes * 8.0) / (ms / 1000.0) / 1_000_000.0;
            } catch (Exception ignored) { }
            if (mbps > 0 && mbps < 1000) {
                try {
                    JSONArray throughput = new JSONArray().put(new JSONObject().put("lineId", lineId)
                            .put("peakMbps", Math.round(mbps * 10.0) / 10.0).put("source", "speedtest"));
                    api.reportProbe(new JSONArray(), throughput);
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    preferences.edit().putString(PREF_LAST_SPEEDTEST_DAY, today).apply();
                } catch (Exception ignored) { /* not marked done, so a later call may run it again */ }
            }
            speedTestRunning = false;
        }}, "daguo-speedtest").start();
    }

    /**
     * The timestamp is set before samples are built, so even an empty report uses up the
     * five-minute window. A success needs status good and 1–10,000 ms; failures are sent only if
     * the shared policy asks. The throughput peak is sent and then reset.
     */
    private void reportLocalLatencies() {
        long now = System.currentTimeMillis();
        if (now - lastProbeReportAt < PROBE_REPORT_MIN_INTERVAL_MS) return;
        lastProbeReportAt = now;
        final JSONArray samples = new JSONArray();
        String networkType = currentNetworkType();
        // Failed probes are reported only when the active policy asks for them.
        boolean includeFailures = SmartRoutingConfig.sharedInstance.reportFailures;
        for (Map.Entry<String, String> entry : localPingStatus.entrySet()) {
            String lineId = entry.getKey();
            String status = entry.getValue();
            if (lineId == null || lineId.isEmpty() || "testing".equals(status)) continue;
            try {
                Integer latency = localPingMs.get(lineId);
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
                        .put("appVersion", BuildConfig.VERSION_NAME)
                        .put("switchReason", "periodic_probe");
                if (success) item.put("pingMs", latency);
                samples.put(item);
            } catch (Exception ignored) {
            }
        }
        // Throughput sample: report the accumulated downlink peak, then reset the accumulator.
        final JSONArray throughput = new JSONArray();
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
        if (samples.length() == 0 && throughput.length() == 0) return;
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

    /**
     * The sample names the given line, else the active candidate, else the selected line, and none
     * means no report. A connect without a duration is measured from the attempt start.
     */
    private void reportConnectionProbe(final boolean ok, final String status, final String switchReason, final long connectionDurationMs, final String lineId) {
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
                            .put("appVersion", BuildConfig.VERSION_NAME)
                            .put("switchReason", switchReason == null || switchReason.isEmpty() ? "connect" : switchReason)
                            .put("exitCountryCode", verifiedExitCountryCode));
                    api.reportProbe(samples, new JSONArray());
                } catch (Exception ignored) {
                }
            }
        }, "zebralink-egress-report").start();
    }

    /**
     * Skips VPN and unvalidated networks; the first remaining Wi-Fi or cellular network in the
     * list decides, otherwise "other".
     */
    @SuppressWarnings("deprecation")
    private String currentNetworkType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return "other";
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            }
        } catch (Exception ignored) {
        }
        return "other";
    }

    /**
     * Example: "Refused Or Unreachable" becomes "refused_or_unreachable"; null or empty becomes
     * "unknown", and results are cut to 48 characters.
     */
    private static String normalizeProbeStatus(String status) {
        String value = status == null ? "unknown" : status.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
        return value.isEmpty() ? "unknown" : value.substring(0, Math.min(48, value.length()));
    }

    /**
     * Runs only in auto mode while idle. Picks the lowest positive latency among lines matching
     * the country preference, ties keeping the earlier line, and stores nothing when the best line
     * is already the auto selection.
     */
    private void autoSelectFastestLineIfNeeded() {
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
            if (!lineId.isEmpty() && latency != null && latency > 0 && latency < bestLatency) {
                bestLatency = latency;
                bestId = lineId;
            }
        }
        if (bestId.isEmpty()) return;
        if (bestId.equals(selectedLineId) && SELECTION_SOURCE_AUTO.equals(preferences.getString(PREF_SELECTED_LINE_SOURCE, ""))) return;
        selectedLineId = bestId;
        preferences.edit().putString(PREF_SELECTED_LINE_ID, selectedLineId).putString(PREF_SELECTED_LINE_SOURCE, SELECTION_SOURCE_AUTO).apply();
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
                    port = Integer.parseInt(hostPort.substring(colon + 1));
                } else {
                    host = hostPort;
                }
            }
            if (host == null || host.isEmpty()) return null;
            if (port <= 0) {
                port = defaultPortForScheme(uri.getScheme());
            }
            return new LatencyTarget(host, port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns 443 for every scheme.
     */
    private int defaultPortForScheme(String scheme) {
        String normalized = scheme == null ? "" : scheme.toLowerCase(Locale.US);
        if ("hysteria2".equals(normalized)) return 443;
        if ("tuic".equals(normalized)) return 443;
        return 443;
    }

    /**
     * Null and empty values are skipped; with none left the result is empty.
     */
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
        return result.ok ? result.latencyMs : -1;
    }

    /**
     * Success latency is at least 1 ms, so callers treat positive values as success. Failures are
     * classed by exception type and keep the elapsed time.
     */
    private ProbeResult tcpProbe(String host, int port, int timeoutMs) {
        long started = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // Bind to the physical network so the probe measures the real path rather than the tunnel.
            bindSocketToPhysicalNetwork(socket);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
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
            // The first validated Wi-Fi network wins at once; other physical networks are only
            // remembered as a fallback.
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
        // Example: boundedLong(90000, 100, 60000, 15000) gives 15000, while 20000 in that range
        // stays 20000.
        return value < min || value > max ? fallback : value;
    }

    /**
     * Older per-method interface; each method goes through onTrustedPage before acting.
     */
    class Bridge {
        // Page generation captured when the bridge is created; passed to onTrustedPage with each call.
        private final int generation = pageGeneration;

        private Bridge() {}

        /**
         * Unlike the NativeBridge ready action, this shows a loading screen and runs a full
         * account refresh.
         */
        @JavascriptInterface public void ready() { onTrustedPage(generation, this::readyOnTrustedPage); }

        private void readyOnTrustedPage() {
            webReady = true;
            if (sessionToken.isEmpty()) sendState("login", ""); else { sendState("loading", "正在刷新配置..."); refreshAccount(); }
        }

        @JavascriptInterface public void login(String email, String password) { onTrustedPage(generation, () -> loginOnTrustedPage(email, password)); }

        /**
         * An empty email or password stops at the login screen; otherwise login runs on a worker
         * thread, and any error returns to the login screen with its message.
         */
        private void loginOnTrustedPage(String email, String password) {
            final String loginEmail = email == null ? "" : email.trim();
            final String loginPassword = password == null ? "" : password;
            if (loginEmail.isEmpty() || loginPassword.isEmpty()) { sendState("login", "请填写邮箱和密码"); return; }
            sendState("loading", "正在登录...");
            new Thread(new Runnable() { public void run() {
                try {
                    JSONObject data = api.loginOrRegister(loginEmail, loginPassword, "", "", "", "");
                    adoptSession(data);
                    SessionTokenStore.storeSessionToken(preferences, sessionToken);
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

        /**
         * Same as selectLineFromNative, plus an immediate state push.
         */
        private void selectLineOnTrustedPage(String lineId) {
            selectedLineId = lineId == null ? "" : lineId;
            autoSelectFastestLine = false;
            if (selectedLineId.isEmpty()) preferences.edit().remove(PREF_SELECTED_LINE_ID).remove(PREF_SELECTED_LINE_SOURCE).apply();
            else preferences.edit().putString(PREF_SELECTED_LINE_ID, selectedLineId).putString(PREF_SELECTED_LINE_SOURCE, SELECTION_SOURCE_MANUAL).apply();
            sendState("app", "");
            MainActivity.this.measureLineLatencies();
        }

        /**
         * A direct flip without an account refresh; unlike toggle_vpn it draws no new connect
         * intent when connecting.
         */
        @JavascriptInterface public void toggleVpn() {
            onTrustedPage(generation, () -> {
                Log.i(TAG, "toggleVpn connected=" + connected + " vpnStarting=" + vpnStarting);
                if (connected || vpnStarting) {
                    cancelConnectionTimeout();
                    setVpnStarting(false);
                    connected = false;
                    stopVpnService();
                    sendState("app", "");
                } else {
                    if (!accessEnabled()) {
                        disconnectForAccess(accessDisabledReason());
                        return;
                    }
                    scheduleConnectionTimeout();
                    setVpnStarting(true);
                    sendState("app", "");
                    requestVpnPermission();
                }
            });
        }

        /**
         * Runs logout on the UI thread; unlike logoutCommand it does not notify the server.
         */
        @JavascriptInterface public void logout() { onTrustedPage(generation, MainActivity.this::logout); }
    }

}
