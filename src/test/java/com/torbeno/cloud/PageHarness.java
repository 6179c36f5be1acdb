/*
 * Prepares a simulated device and runs MainActivity on it. Before launch it sets an empty memory
 * session, a VPN prepare result, Wi-Fi capabilities and the installed package's signing
 * certificate. All waiting goes through pump(), which advances the main looper by the real time
 * elapsed, then handles started and stopped services and activity requests, then drains the
 * recorded scripts into replies, renders, progress and the merged state. post() sends one bridge
 * message and pumps until its callback id shows up in replies. The page loads and scripts are seen
 * only while RecordingWebView serves as WebView's shadow. Its static script list is shared by
 * every view and harness, and launch() clears it.
 */
package com.torbeno.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.torbeno.cloud.stubs.ShadowArchiveSigners;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import stubserver.CloudServer;

/**
 * Runs MainActivity in Robolectric beside the stand-in server and plays only the page's and the
 * system's parts: page messages go through the bridge objects the activity registered on its
 * WebView; started services are created and started with their very intent, stopped ones
 * destroyed; the VPN consent the activity asks for is granted, and so are installs from this app when
 * it opens their settings; BOOT_COMPLETED is broadcast; the device is on Wi-Fi; the installed app
 * carries the stand-in update key's certificate.
 * Every reply, push and system step is kept and printed as one JSON line.
 */
public final class PageHarness {
    /**
     * Returned by VpnService.prepare until consent is granted. playSystem also uses it with
     * filterEquals to pick the consent request out from other started activities.
     */
    static final Intent VPN_CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    /** WebView as Robolectric has it, plus what a device does: load the page through the client, keep every script. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled by the shadow and drained by readScripts under the list's lock, which keeps the
         * copy and the clear as one step.
         */
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Posted instead of run inline, so the page callbacks come after loadUrl returns; they
            // run on a later pump.
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                // With no client set yet, the load is only recorded by the superclass.
                if (client == null) return;
                client.onPageStarted(real, url, null);
                WebResourceResponse page = client.shouldInterceptRequest(real, request(url));
                // A marker line "//load <url> <bytes>" that readScripts splits on spaces. The URL
                // must contain no space, and the size is -1 when the client returns no response.
                SCRIPTS.add("//load " + url + " " + size(page));
                client.onPageFinished(real, url);
            });
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The superclass keeps the last evaluated script, which getLastEvaluatedJavascript
            // reads.
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }
    }

    /**
     * Keyed by callback id; a second reply with the same id replaces the first.
     */
    public final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * Render pushes in order of arrival; progress below holds the update-progress pushes the same
     * way.
     */
    public final List<JSONObject> renders = new ArrayList<>();
    public final List<JSONObject> progress = new ArrayList<>();
    /**
     * Every started activity except the VPN consent request.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    /** The page's view of the state: every push merged in, as the page merges them. */
    public JSONObject state = new JSONObject();
    public ActivityController<MainActivity> controller;
    /**
     * One controller per service class name. Insertion order is kept, so close() destroys services
     * in the order they first started.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final PrintStream out;
    /**
     * Numbers callback ids cb1, cb2 and so on. It is never reset, so ids stay unique across
     * relaunches.
     */
    private int sequence;
    /**
     * Shared by all services, so each startCommand gets a fresh start id.
     */
    private int startId;
    /**
     * The time of the previous pump, from which pump computes how far to advance the looper.
     */
    private long clock = System.nanoTime();

    private PageHarness(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-in server and the app as on a fresh device (VPN consent not yet given). */
    public static PageHarness start(PrintStream out) throws Exception {
        CloudServer.start();
        // A fresh process, as each test is: no session kept in memory by an earlier one.
        SessionTokenStore.memorySessionToken = "";
        // A non-null prepare result means consent is still needed; playSystem sets it to null when
        // it grants consent.
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
        // The device is on a working Wi-Fi network.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Registered for the active network, which is the one the app queries.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The device installed the app from a package signed with the stand-in update key.
        KeyStore signer = KeyStore.getInstance("PKCS12");
        // Both system properties must be set, or this throws before the app starts.
        char[] password = System.getProperty("stub.server.storepass").toCharArray();
        try (InputStream store = new FileInputStream(new File(System.getProperty("stub.server.dir"), "update-signer.p12"))) {
            signer.load(store, password);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The installed package reports the certificate stored under the alias "stub-update" as
        // its signer, which is what update checks compare an archive against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                ShadowArchiveSigners.signingInfo(signer.getCertificate("stub-update"));
        PageHarness harness = new PageHarness(out);
        // Launched only after the device is fully set up, so the activity sees all of it from
        // onCreate on.
        harness.launch();
        return harness;
    }

    /** The user leaves the app and opens it again: a new MainActivity in the same process. */
    public void relaunch() {
        // Tears down only the activity. Services in the services map keep running across the
        // relaunch.
        controller.pause().stop().destroy();
        launch();
    }

    private void launch() {
        RecordingWebView.SCRIPTS.clear();
        // Scripts and state start empty for the new page, while replies, renders and progress keep
        // their history.
        state = new JSONObject();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 200 ms of pumping lets the first page load and the initial pushes arrive.
        settle(200);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Posts a page message through NativeBridge and waits for its reply. */
    public JSONObject post(String action, JSONObject payload) throws Exception {
        String id = "cb" + (++sequence);
        JSONObject message = new JSONObject().put("action", action).put("callbackId", id)
                .put("payload", payload == null ? new JSONObject() : payload);
        call("NativeBridge", "postMessage", message.toString());
        // The wait is capped at 100 s; each loop step runs one pump.
        long deadline = System.currentTimeMillis() + 100_000L;
        while (!replies.containsKey(id)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply to " + action);
            pump();
        }
        return replies.get(id);
    }

    public JSONObject post(String action, Object... keyValues) throws Exception {
        JSONObject payload = new JSONObject();
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) payload.put((String) keyValues[i], keyValues[i + 1]);
        return post(action, payload);
    }

    /** Calls a @JavascriptInterface method of a bridge object registered on the current WebView. */
    public void call(String bridge, String method, Object... args) throws Exception {
        // Looked up on the current WebView, so after a rebuild this is the new bridge.
        Object target = shadowOf(webView()).getJavascriptInterface(bridge);
        if (target == null) throw new AssertionError("no bridge " + bridge);
        // Only methods declared on the bridge's own class are searched. The first one matching the
        // name, the argument count and @JavascriptInterface is called.
        for (Method candidate : target.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                    && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                candidate.setAccessible(true);
                candidate.invoke(target, args);
                // Exactly one pump follows the call; replies that need longer are waited for by
                // post's loop.
                pump();
                return;
            }
        }
        throw new AssertionError("no method " + bridge + "." + method);
    }

    public void boot() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // Logged before the receivers run, so their effects print after it.
        emit("system", "boot_completed", null);
        // The manifest's receivers for it, as the system delivers the broadcast.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
            } catch (ReflectiveOperationException error) {
                throw new AssertionError(error);
            }
        }
        pump();
    }

    /** Waits until the pushed connectionState or screen equals the value; returns the state. */
    public JSONObject waitFor(String value, long timeoutMs) throws Exception {
        // Either field may match, so a value that is a screen name also ends the wait on screen.
        return waitUntil(value, timeoutMs, page -> value.equals(page.optString("connectionState")) || value.equals(page.optString("screen")));
    }

    public JSONObject waitUntil(String what, long timeoutMs, Predicate<JSONObject> reached) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!reached.test(state)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("state never reached " + what + ": " + state);
            pump();
        }
        // A copy made through toString, so later merges do not change what the caller holds.
        return new JSONObject(state.toString());
    }

    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while, so at least one pump runs even for ms of 0.
        do pump(); while (System.currentTimeMillis() < end);
    }

    public void close() {
        // Iterates over a copy, then clears the map.
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
        pump();
    }

    public WebView webView() {
        return find(activity().getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper as far as real time has moved, plays the system, reads the scripts. */
    private void pump() {
        try {
            // The short sleep gives worker threads time to run and makes sure the clock moves
            // between pumps.
            Thread.sleep(5);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime();
        // Elapsed time is clamped to 1..1000 ms. A 3 s stall advances the looper only 1000 ms, and
        // a sub-millisecond gap still advances it 1 ms.
        long elapsed = Math.max(1, Math.min(1000, (now - clock) / 1_000_000));
        clock = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        try {
            // System steps come first, so services and consent triggered by this looper turn act
            // before the scripts they produce are read.
            playSystem();
            readScripts();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private void playSystem() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Every queued start is drained. The controller is created once per class and reused, and
        // each start then gets startCommand with its own intent.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            emit("system", "start_service", intent);
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // stopService requests destroy the controller and drop it, so a later start creates a new
        // one.
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            // A service that called stopSelf is destroyed and forgotten here as well.
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) services.remove(entry.getKey()).destroy();
        }
        ShadowActivity activity = shadowOf(activity());
        // Requests other than VPN consent are taken from the queue and dropped. The prepare result
        // is cleared before RESULT_OK is delivered, so a new prepare check sees consent as given.
        for (ShadowActivity.IntentForResult asked; (asked = activity.getNextStartedActivityForResult()) != null; ) {
            if (!VPN_CONSENT.filterEquals(asked.intent)) continue;
            ShadowVpnService.setPrepareResult(null);
            emit("system", "vpn_consent_granted", null);
            activity.receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        for (Intent started; (started = activity.getNextStartedActivity()) != null; ) {
            if (VPN_CONSENT.filterEquals(started)) continue;
            startedActivities.add(started);
            emit("system", "start_activity", started);
            // Opening the unknown-sources settings grants install permission at once, as if the
            // user switched it on.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                // The user allows this app to install packages.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                emit("system", "install_unknown_apps_allowed", null);
            }
        }
    }

    private void readScripts() throws Exception {
        List<String> scripts;
        synchronized (RecordingWebView.SCRIPTS) {
            scripts = new ArrayList<>(RecordingWebView.SCRIPTS);
            RecordingWebView.SCRIPTS.clear();
        }
        for (String script : scripts) {
            // Uses the last callback in the script. The offset 27 below is the length of
            // "__DAGUO_NATIVE_CALLBACKS__[".
            int call = script.lastIndexOf("__DAGUO_NATIVE_CALLBACKS__[");
            if (call >= 0) {
                int close = script.indexOf("](", call);
                // The id is still quoted, so JSONTokener reads it as a JSON string: "cb3" in
                // quotes becomes cb3.
                String id = (String) new JSONTokener(script.substring(call + 27, close)).nextValue();
                // The result lies between "](" and the last ");". A result that is not an object
                // throws, and pump turns that into an AssertionError.
                JSONObject result = new JSONObject(script.substring(close + 2, script.lastIndexOf(");")));
                replies.put(id, result);
                print(new JSONObject().put("reply", id).put("result", result));
            } else if (script.contains("__DAGUO_RENDER(")) {
                JSONObject push = argument(script, "__DAGUO_RENDER(");
                renders.add(push);
                // Shallow merge: top-level keys are replaced and nested objects are not combined.
                // For example, a state of {a:1,b:2} plus a push of {b:3} gives {a:1,b:3}.
                for (java.util.Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    state.put(key, push.get(key));
                }
                print(new JSONObject().put("render", push));
            } else if (script.contains("__DAGUO_UPDATE_PROGRESS(")) {
                JSONObject push = argument(script, "__DAGUO_UPDATE_PROGRESS(");
                progress.add(push);
                print(new JSONObject().put("progress", push));
            } else if (script.startsWith("//load ")) {
                String[] parts = script.split(" ");
                // parts[1] is the URL and parts[2] the byte count, or -1 when there was no
                // response.
                print(new JSONObject().put("page", parts[1]).put("bytes", Long.parseLong(parts[2])));
            } else {
                // Any other script is logged, cut to 60 characters.
                print(new JSONObject().put("eval", script.length() > 60 ? script.substring(0, 60) + "…" : script));
            }
        }
    }

    private static JSONObject argument(String script, String marker) throws Exception {
        // The argument is the text between the last marker and the last ");", parsed as an object.
        return new JSONObject(script.substring(script.lastIndexOf(marker) + marker.length(), script.lastIndexOf(");")));
    }

    private void emit(String kind, String what, Intent intent) {
        try {
            JSONObject line = new JSONObject().put(kind, what);
            if (intent != null) line.put("intent", intent.toUri(0));
            print(line);
        } catch (Exception ignored) {
        }
    }

    private void print(JSONObject line) {
        // A null stream turns all printing off.
        if (out != null) out.println(line);
    }

    static WebResourceRequest request(String url) {
        // A bare main-frame GET with no headers and no gesture, enough for the client to pick the
        // asset to serve.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static long size(WebResourceResponse page) {
        // -1 when there is no response or no body.
        if (page == null || page.getData() == null) return -1;
        long total = 0;
        // Reading consumes and closes the stream, so the response body cannot be read a second
        // time.
        try (InputStream data = page.getData()) {
            // The loop stops at end of stream (-1) or at a zero-length read. Each read allocates a
            // fresh buffer.
            for (int read; (read = data.read(new byte[8192])) > 0; ) total += read;
        } catch (Exception error) {
            return -1;
        }
        return total;
    }
}
