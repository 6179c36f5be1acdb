/*
 * Sets up MainActivity under Robolectric for each test and finds its WebView by walking the
 * content view. The bridge test posts a vpn_status message by reflection, waits for the bridge's
 * worker threads and then drains the main looper, so the reply is the last evaluated script. It
 * then checks which callback ids reach the current page. The navigation, asset and update-package
 * tests call the activity's client or its static and package methods with chosen inputs, and
 * compare the results to the result constants or to fragments of the message text.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WebView shell as MainActivity builds it: its bridge, its navigation rule and its asset server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the activity loads, and the one address whose navigation stays inside the
     * WebView.
     */
    private static final String APP_PAGE = "https://app.torbeno.local/index.html";

    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the WebView exists before any test looks for
        // it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search in child order: returns the first WebView found, or null when the subtree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private WebView webView() {
        // Searched again on every call and never cached, because a renderer crash replaces the
        // WebView with a new instance.
        WebView view = findWebView(activity.findViewById(android.R.id.content));
        assertNotNull("the activity shows no WebView", view);
        return view;
    }

    private WebViewClient client() {
        // Read from the shadow of the current view, so after a rebuild this is the client of the
        // new view.
        return shadowOf(webView()).getWebViewClient();
    }

    /** Posts a message through the object MainActivity registered as window.NativeBridge. */
    private static void post(Object bridge, String callbackId) throws Exception {
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // Lets invoke succeed even when the bridge's own class is not public.
        postMessage.setAccessible(true);
        // The callback id is spliced into the JSON unescaped, so ids passed here must not contain
        // quotes or backslashes.
        postMessage.invoke(bridge, "{\"action\":\"vpn_status\",\"callbackId\":\"" + callbackId + "\",\"payload\":{}}");
    }

    /** Waits for the action threads the bridge started, then runs what they posted to the UI thread. */
    private static void settle() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched only by name prefix, and each join waits at most 10 s. A thread
            // still running after that is left alone, and its result may then be missing.
            if (thread.getName().startsWith("daguo-native-")) thread.join(10_000L);
        }
        // Idled only after the joins, because the threads post their results to the main looper
        // and these must already be queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastScript(WebView view) {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Empty instead of null, so the contains() checks below work when nothing was evaluated
        // yet.
        return script == null ? "" : script;
    }

    @Test
    public void bridgeAnswersTheAppPageAndDropsAnOlderPageAndAnotherOrigin() throws Exception {
        WebView first = webView();
        assertEquals(APP_PAGE, shadowOf(first).getLastLoadedUrl());
        Object oldBridge = shadowOf(first).getJavascriptInterface("NativeBridge");
        assertNotNull(oldBridge);

        // The renderer dies: the page is rebuilt as a new generation with its own bridge.
        client().onRenderProcessGone(first, null);
        // Lets any work posted to the main looper run before the view is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        WebView second = webView();
        // Reference comparison: the rebuild must produce a new WebView object, not reuse the old
        // one.
        assertTrue(second != first);
        Object newBridge = shadowOf(second).getJavascriptInterface("NativeBridge");

        post(oldBridge, "from-old-page");
        settle();
        // Only the new view's last script is checked, so a reply from the old bridge must not
        // arrive there.
        assertFalse(lastScript(second).contains("from-old-page"));

        post(newBridge, "from-app-page");
        settle();
        // This registry-indexed-by-quoted-id form is the reply shape PageHarness.readScripts also
        // parses.
        assertTrue(lastScript(second).contains("__DAGUO_NATIVE_CALLBACKS__[\"from-app-page\"]"));

        // The same view now shows another origin: its calls are refused.
        second.loadUrl("https://app.shell.example/index.html");
        post(newBridge, "from-other-origin");
        settle();
        assertFalse(lastScript(second).contains("from-other-origin"));
    }

    @Test
    public void navigationStaysOnTheAppPageAndBlocksTheRestInARelease() {
        WebViewClient client = client();
        WebView view = webView();
        // false means the WebView handles the load itself.
        assertFalse(client.shouldOverrideUrlLoading(view, APP_PAGE));
        // BuildConfig.DEBUG is false: an external page is neither loaded nor opened elsewhere.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/pay"));
        // A blocked page must not start any activity either.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(MainActivity.NAVIGATION_STAY, MainActivity.navigationDecision(APP_PAGE, true));
        assertEquals(MainActivity.NAVIGATION_EXTERNAL, MainActivity.navigationDecision("https://example.com/pay", true));
        assertEquals(MainActivity.NAVIGATION_BLOCK, MainActivity.navigationDecision("https://example.com/pay", false));
        // With the second argument true, an outside https page maps to NAVIGATION_EXTERNAL and
        // with false to NAVIGATION_BLOCK. A javascript: URL is blocked even when the argument is
        // true.
        assertEquals(MainActivity.NAVIGATION_BLOCK, MainActivity.navigationDecision("javascript:alert(1)", true));
    }

    @Test
    public void assetsAreServedUnderTheAppOriginWithoutLeavingTheAssets() throws Exception {
        // The query string is ignored and the root path serves index.html; the body comparison
        // below proves both.
        WebResourceResponse index = client().shouldInterceptRequest(webView(), "https://app.torbeno.local/?v=1");
        assertNotNull(index);
        assertEquals("text/html", index.getMimeType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = index.getData()) { input.transferTo(body); }
        String expected;
        try (InputStream input = activity.getAssets().open("index.html")) {
            expected = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The response body is compared to the asset, both decoded as UTF-8.
        assertEquals(expected, body.toString(StandardCharsets.UTF_8.name()));

        // A path with a dot-dot segment is refused even though it would resolve to index.html, and
        // a different host also yields null.
        assertNull(activity.assetResponse("https://app.torbeno.local/rules/../index.html"));
        assertNull(activity.assetResponse("https://app.shell.example/index.html"));
    }

    @Test
    public void anUpdatePackageIsRefusedForAnotherPackageSignerOrVersion() {
        // Each UpdateArchive is built from a package name, a version, a signer set and a lineage
        // set, in the order the test uses them.
        Set<String> installedKey = Collections.singleton("a1"), otherKey = Collections.singleton("b2");
        MainActivity.UpdateArchive installed = new MainActivity.UpdateArchive("com.torbeno.cloud", 120, installedKey, installedKey);
        // A rotated key whose lineage holds the installed signer is trusted.
        Set<String> lineage = new LinkedHashSet<>(Arrays.asList("a1", "b2"));
        // null means the archive is accepted: its signer differs, but its lineage contains the
        // installed signer a1.
        assertNull(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 121,
                new MainActivity.UpdateArchive("com.torbeno.cloud", 121, otherKey, lineage)));
        // Each refusal returns a message, and only a fragment of its text is checked. Here both
        // the signer and the lineage are b2 alone.
        assertTrue(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 121,
                new MainActivity.UpdateArchive("com.torbeno.cloud", 121, otherKey, otherKey)).contains("签名"));
        assertTrue(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 121,
                new MainActivity.UpdateArchive("com.other.app", 121, installedKey, installedKey)).contains("不属于本应用"));
        // Archive version 120 equals the installed 120, so it is refused as not higher.
        assertTrue(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 120,
                new MainActivity.UpdateArchive("com.torbeno.cloud", 120, installedKey, installedKey)).contains("不高于"));
        // The expected version is 122 but the archive carries 121, so the mismatch is reported.
        assertTrue(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 122,
                new MainActivity.UpdateArchive("com.torbeno.cloud", 121, installedKey, installedKey)).contains("发布信息"));
        // A null archive, meaning one that could not be read, gets its own message instead of an
        // exception.
        assertTrue(MainActivity.updateArchiveProblem("com.torbeno.cloud", installed, 121, null).contains("无法解析"));
    }
}
