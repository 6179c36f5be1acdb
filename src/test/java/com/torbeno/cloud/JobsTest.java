/*
 * Runs every user job end to end through MainActivity, with PageHarness playing the web page and
 * the system. h.post sends a page message and returns its reply; h.state holds the latest pushed
 * page state; waitFor and waitUntil poll pushes until a screen or a predicate holds. Tests that
 * need a session call signIn first, and connect after that. Several tests read records kept by the
 * local server (codes, probe reports) or drive it directly (dropping a line, calls from other
 * phones). A fresh harness is started before each test and closed after it.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.provider.Settings;
import android.webkit.WebView;
import com.torbeno.cloud.stubs.ShadowTunVpnService;
import com.torbeno.cloud.stubs.ShadowVpnServiceBuilder;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import stubserver.CloudServer;

/** Every job of the program, through MainActivity as the page and the system drive it (PageHarness). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageHarness.RecordingWebView.class, ShadowVpnServiceBuilder.class, ShadowTunVpnService.class})
public class JobsTest {
    // The demo credentials; DaguoVpnServiceTest logs in to the same account.
    static final String EMAIL = "demo@torbeno.test";
    static final String PASSWORD = "demo-pass-1";
    private PageHarness h;

    @Before
    public void start() throws Exception {
        // A new harness per test, so the page state and activity start over each time.
        h = PageHarness.start(null);
    }

    @After
    public void stop() {
        // Closed after every test, including failed ones.
        h.close();
    }

    private JSONObject signIn() throws Exception {
        // ready comes before login, matching the order the page uses.
        h.post("ready");
        JSONObject reply = h.post("login", "email", EMAIL, "password", PASSWORD);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // Waits up to 10 s for the app screen before the caller goes on.
        h.waitFor("app", 10_000);
        return reply;
    }

    private JSONObject connect() throws Exception {
        // The toggle only asks for a connect; the tunnel counts as up once a connected state is
        // pushed, waiting up to 90 s.
        JSONObject reply = h.post("toggle_vpn", "connected", true);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return h.waitFor("connected", 90_000);
    }

    private static Set<String> lineIds(JSONArray lines) throws Exception {
        // A set, so the check ignores the order the lines arrive in.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < lines.length(); i++) ids.add(lines.getJSONObject(i).getString("id"));
        return ids;
    }

    @Test
    public void loginRefusesAWrongPasswordAndShowsTheAccountWithItsLines() throws Exception {
        // Before login, ready answers with the logged-out message and shows the login screen.
        assertEquals("未登录", h.post("ready").getString("message"));
        assertEquals("login", h.state.getString("screen"));
        JSONObject wrong = h.post("login", "email", EMAIL, "password", "not-the-password");
        // A wrong password leaves the page on the login screen.
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("login", h.state.getString("screen"));

        JSONObject reply = signIn();
        assertEquals(EMAIL, reply.getJSONObject("app").getJSONObject("user").getString("email"));
        // Waits until all four lines have been pushed.
        JSONObject state = h.waitUntil("lines", 10_000, page -> page.optJSONArray("lines") != null && page.optJSONArray("lines").length() == 4);
        assertEquals(EMAIL, state.getString("email"));
        assertEquals(new HashSet<>(java.util.Arrays.asList("hk-01", "jp-01", "sg-01", "us-01")), lineIds(state.getJSONArray("lines")));
        // The latency probes mark every line and the fastest one is picked on its own.
        JSONObject probed = h.waitUntil("probed lines", 15_000, page -> {
            // Every line must carry the healthy status text that the latency probes set.
            JSONArray lines = page.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                if (!"正常".equals(lines.optJSONObject(i).optString("status"))) return false;
            }
            // Also requires exactly four lines; otherwise a null or empty list would pass the loop
            // without any checks.
            return lines != null && lines.length() == 4;
        });
        SharedPreferences prefs = h.activity().getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE);
        // The fastest-line pick is stored with source auto, and the stored id matches the one the
        // page shows.
        assertEquals("auto", prefs.getString("selectedLineSource", ""));
        assertEquals(prefs.getString("selectedLineId", ""), probed.getString("selectedLineId"));
        // refresh returns the account again.
        JSONObject refreshed = h.post("refresh");
        assertEquals(EMAIL, refreshed.getJSONObject("app").getJSONObject("user").getString("email"));
    }

    @Test
    public void anUnknownEmailRegistersWithTheServersCodeAndAResetCodeSetsANewPassword() throws Exception {
        String email = "new-user@torbeno.test";
        h.post("ready");
        JSONObject unknown = h.post("login", "email", email, "password", "secret-1");
        // An unknown email is refused with needsRegistration instead of being treated as a wrong
        // password.
        assertFalse(unknown.getBoolean("ok"));
        assertTrue(unknown.getJSONObject("data").getBoolean("needsRegistration"));
        // Registering with a made-up code fails, since no code has been requested.
        assertFalse(h.post("register", "email", email, "password", "secret-1", "code", "123456").getBoolean("ok"));

        assertTrue(h.post("request_register_code", "email", email).getBoolean("ok"));
        // CloudServer.lastCode reads the code the server sent for this email.
        JSONObject registered = h.post("register", "email", email, "password", "secret-1", "code", CloudServer.lastCode(email));
        assertTrue(registered.toString(), registered.getBoolean("ok"));
        assertEquals("app", h.waitFor("app", 10_000).getString("screen"));
        // Logs out, so the reset runs for a signed-out user.
        h.post("logout");

        assertTrue(h.post("request_password_reset", "email", email).getBoolean("ok"));
        JSONObject reset = h.post("confirm_password_reset", "email", email, "code", CloudServer.lastCode(email), "newPassword", "secret-2");
        assertTrue(reset.toString(), reset.getBoolean("ok"));
        h.post("logout");
        // Only the new password from the reset signs in.
        assertTrue(h.post("login", "email", email, "password", "secret-2").getBoolean("ok"));
        assertEquals(email, h.waitFor("app", 10_000).getString("email"));
    }

    /** Another phone calls the server itself, as the app on it does. */
    private static int postFromPhone(String phone, String path, JSONObject body) throws Exception {
        // Calls the local server directly, outside the app, naming another device with the
        // device-id header.
        HttpsURLConnection other = (HttpsURLConnection) new URL("https://localhost/api/app/" + path).openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.setRequestProperty("Content-Type", "application/json");
        other.setRequestProperty("X-ZebraLink-Device-Id", phone);
        other.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the status, so nothing needs reading
        // back.
        return other.getResponseCode();
    }

    @Test
    public void aLoginOverTheDeviceLimitReplacesTheOldestDeviceWithTheRetryToken() throws Exception {
        // A new account's plan allows two devices: two other phones take them.
        String email = "two-phones@torbeno.test";
        JSONObject account = new JSONObject().put("email", email).put("password", PASSWORD);
        // phone-old requests a code and registers with it, then phone-new logs in, so both device
        // slots are taken.
        assertEquals(200, postFromPhone("phone-old", "register-code/request", new JSONObject().put("email", email)));
        assertEquals(200, postFromPhone("phone-old", "login-or-register", new JSONObject(account.toString()).put("code", CloudServer.lastCode(email))));
        assertEquals(200, postFromPhone("phone-new", "login-or-register", account));
        h.post("ready");
        // This device is a third one, so the login is refused with deviceLimitExceeded and the
        // page stays on login.
        JSONObject refused = h.post("login", "email", email, "password", PASSWORD);
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getJSONObject("data").getBoolean("deviceLimitExceeded"));
        assertEquals("login", h.state.getString("screen"));

        String retry = refused.getJSONObject("data").getString("deviceLimitRetryToken");
        // Logging in again with the retry token from the refusal replaces a device instead of
        // adding one.
        JSONObject replaced = h.post("login", "email", email, "password", PASSWORD, "deviceLimitRetryToken", retry);
        assertTrue(replaced.toString(), replaced.getBoolean("ok"));
        h.waitFor("app", 10_000);
        JSONArray devices = h.post("app_devices").getJSONObject("data").getJSONArray("devices");
        // The count stays at two after the replacement.
        assertEquals(2, devices.length());
    }

    @Test
    public void connectEndsConnectedWithTheChosenLinesCountryAndDisconnectEndsDisconnected() throws Exception {
        h.post("ready");
        // Before login, a connect request is refused.
        assertFalse(h.post("toggle_vpn", "connected", true).getBoolean("ok"));
        signIn();
        assertTrue(h.post("select_line", "id", "jp-01").getBoolean("ok"));
        JSONObject state = connect();
        // The connected state shows JP as the exit country and jp-01 as the line, and vpn_status
        // agrees.
        assertEquals("JP", state.getString("exitCountryCode"));
        assertEquals("jp-01", state.getString("selectedLineId"));
        JSONObject status = h.post("vpn_status").getJSONObject("data");
        assertTrue(status.getBoolean("connected"));
        assertEquals("jp-01", status.getString("lineId"));
        // The realtime tick moves the duration on; the connect is reported to the server.
        h.waitUntil("a running duration", 5_000, page -> !"00:00:00".equals(page.optString("connectedDuration")));
        // The connect shows up in the server's probe reports as a proxy_egress entry.
        h.waitUntil("a probe report", 10_000, page -> CloudServer.probeReports().contains("proxy_egress"));
        // A latency round while connected on Wi-Fi runs the day's speed test and reports it.
        h.post("refresh");
        // The refresh starts a latency round; the test waits for a report whose source is
        // speedtest.
        h.waitUntil("a speed-test report", 30_000, page -> CloudServer.probeReports().contains("\"source\":\"speedtest\""));

        h.post("toggle_vpn", "connected", false);
        // After disconnecting, the page shows disconnected and the harness holds no running
        // service.
        assertFalse(h.waitFor("disconnected", 15_000).getBoolean("connected"));
        assertTrue(h.services.isEmpty());
    }

    @Test
    public void whenTheCoreMovesToAnotherLineOnItsOwnTheDisplayRefreshShowsThatLinesCountry() throws Exception {
        signIn();
        assertTrue(h.post("select_line", "id", "jp-01").getBoolean("ok"));
        assertEquals("JP", connect().getString("exitCountryCode"));
        // jp-01 drops the tunnel: the core redials the profile's next line (hk-01), and the
        // realtime tick's display refresh (at most every 10 s) verifies its egress and pushes it.
        assertTrue(CloudServer.dropLine("jp-01"));
        // Up to 40 s: the core redials, and the next display refresh must show the HK exit while
        // still connected.
        h.waitUntil("the HK exit", 40_000, page -> "connected".equals(page.optString("connectionState"))
                && "HK".equals(page.optString("exitCountryCode")));
    }

    @Test
    public void routeModeAndAiEgressApplyToTheRunningTunnel() throws Exception {
        h.post("ready");
        // Before login, the AI egress call answers with the sign-in prompt.
        assertEquals("请先登录", h.post("set_ai_egress", "countryCode", "JP").getString("message"));
        signIn();
        connect();
        JSONObject route = h.post("set_route_mode", "mode", "global");
        assertEquals("global", route.getJSONObject("data").getString("routeMode"));
        // The route mode reaches the running core, not just the stored setting.
        assertEquals("global", DaguoVpnService.current.runtime.status().getString("routeMode"));

        // While connected, the AI egress choice is accepted and JP comes back as preferCountry.
        JSONObject egress = h.post("set_ai_egress", "countryCode", "JP");
        assertTrue(egress.toString(), egress.getBoolean("ok"));
        assertEquals("JP", egress.getJSONObject("data").getJSONObject("aiEgress").getString("preferCountry"));
        // The reply must not say the change only takes effect on the next connection.
        assertFalse(egress.getString("message"), egress.getString("message").contains("下次连接生效"));
    }

    @Test
    public void aCountryPreferenceMovesTheTunnelAndOneWithoutLinesFallsBackToTheFastest() throws Exception {
        signIn();
        connect();
        JSONObject us = h.post("set_country_preference", "countryCode", "US");
        assertTrue(us.toString(), us.getBoolean("ok"));
        assertEquals("US", us.getJSONObject("data").getString("countryPreference"));
        // The running tunnel moves to the US exit without a reconnect from the page, within 90 s.
        h.waitUntil("the US exit", 90_000, page -> "connected".equals(page.optString("connectionState"))
                && "US".equals(page.optString("exitCountryCode")));

        // No line serves DE: the preference is dropped and the running tunnel moves to the fastest line.
        JSONObject none = h.post("set_country_preference", "countryCode", "DE");
        // No line serves DE, so the stored preference comes back empty.
        assertEquals("", none.getJSONObject("data").getString("countryPreference"));
        // The tunnel leaves the US exit and the page shows no preference.
        h.waitUntil("an exit outside US", 90_000, page -> "connected".equals(page.optString("connectionState"))
                && !"US".equals(page.optString("exitCountryCode")) && "".equals(page.optString("countryPreference")));
    }

    @Test
    public void aNetworkChangeIsReportedToTheRunningCore() throws Exception {
        signIn();
        connect();
        ConnectivityManager connectivity = h.activity().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // Every registered callback gets two link-property changes, one for each address.
        for (String address : new String[] {"192.168.1.20/24", "10.0.0.7/24"}) {
            LinkProperties properties = new LinkProperties();
            properties.addLinkAddress(new LinkAddress(address));
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onLinkPropertiesChanged(network, properties);
            }
        }
        // The running core counts one network change after the two updates.
        assertEquals(1, DaguoVpnService.current.runtime.status().getInt("networkChanges"));
    }

    @Test
    public void removingThisDeviceEndsThroughTheServiceWatchInTheLoginScreen() throws Exception {
        signIn();
        connect();
        // Removing an unknown device id is refused.
        assertFalse(h.post("remove_device", "id", "dev_unknown").getBoolean("ok"));
        JSONArray devices = h.post("app_devices").getJSONObject("data").getJSONArray("devices");
        String self = "";
        // Finds this phone's own device id through the current flag.
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getBoolean("current")) self = devices.getJSONObject(i).getString("id");
        }
        assertTrue(h.post("remove_device", "id", self).getBoolean("ok"));
        // Removing this device ends the session: within 120 s the service's watch brings the page
        // back to login, disconnected.
        JSONObject state = h.waitFor("login", 120_000);
        assertFalse(state.getBoolean("connected"));
    }

    @Test
    public void bootCompletedConnectsOnlyWithStartOnBootOn() throws Exception {
        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null); // the VPN consent was given before this boot
        signIn();
        // With start-on-boot off, a boot starts no service even after 500 ms.
        h.boot();
        h.settle(500);
        assertTrue(h.services.isEmpty());

        // The setting is turned on, and the next boot connects on its own.
        assertTrue(h.post("set_start_on_boot", "enabled", true).getJSONObject("data").getBoolean("startOnBoot"));
        h.boot();
        assertTrue(h.waitFor("connected", 120_000).getBoolean("connected"));
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        signIn();
        JSONObject settings = h.post("get_client_settings").getJSONObject("data");
        // Rule updates start on, and the last login email is saved.
        assertTrue(settings.getBoolean("autoUpdateRules"));
        assertEquals(EMAIL, settings.getString("lastLoginEmail"));
        assertFalse(h.post("set_auto_update_rules", "enabled", false).getJSONObject("data").getBoolean("autoUpdateRules"));
        assertEquals("global", h.post("set_route_mode", "mode", "global").getJSONObject("data").getString("routeMode"));
        // set_strategy_mode with no arguments sets the mode to selected.
        assertEquals("selected", h.post("set_strategy_mode").getJSONObject("data").getString("strategyMode"));
        // A second read shows that the changes were kept.
        JSONObject kept = h.post("get_client_settings").getJSONObject("data");
        assertFalse(kept.getBoolean("autoUpdateRules"));
        assertEquals("global", kept.getString("routeMode"));
    }

    @Test
    public void updateRulePackageInstallsTheServersNewerPackage() throws Exception {
        h.post("ready");
        String served = "";
        // The version is whatever follows "version " (8 characters) in the served package file,
        // trimmed; for example, "version 7" gives "7".
        for (String line : Files.readAllLines(Paths.get("stubs/native/rules/zebracore-rules.zlr"))) {
            if (line.startsWith("version ")) served = line.substring(8).trim();
        }
        JSONObject reply = h.post("update_rule_package");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // The package installed in the rules directory must carry the same version as the one
        // served.
        File installed = new File(RuleSetManager.rulesDir(h.activity()), "zebracore-rules.zlr");
        assertEquals(served, RuleSetManager.readVersion(installed));
    }

    @Test
    public void networkDiagnosticReturnsItsRows() throws Exception {
        signIn();
        JSONObject data = h.post("network_diagnostic").getJSONObject("data");
        JSONArray results = data.getJSONArray("results");
        // Six result rows, the first of which passes; okCount must equal the rows marked ok.
        assertEquals(6, results.length());
        assertTrue(results.getJSONObject(0).getBoolean("ok")); // service.example is the stand-in server
        int ok = 0;
        for (int i = 0; i < results.length(); i++) ok += results.getJSONObject(i).getBoolean("ok") ? 1 : 0;
        assertEquals(ok, data.getInt("okCount"));
        // Five leak tests, the second of which passes.
        assertEquals(5, data.getJSONArray("leakTests").length());
        assertTrue(data.getJSONArray("leakTests").getJSONObject(1).getBoolean("ok"));
    }

    @Test
    public void checkUpdateReportsTheNewerVersionAndInstallNeedsThePermissionThenReachesTheInstaller() throws Exception {
        h.post("ready");
        String manifest = new String(Files.readAllBytes(Paths.get("stubs/server/update/AndroidManifest.xml")), "UTF-8");
        // (?s) lets .* match across lines, so the whole manifest is replaced by the versionName
        // value; if the attribute were missing, the text would stay unchanged and the next assert
        // would fail.
        String served = manifest.replaceAll("(?s).*android:versionName=\"([^\"]+)\".*", "$1");
        JSONObject check = h.post("check_update").getJSONObject("data");
        // The check reports a newer version, equal to the one in the served manifest.
        assertTrue(check.getBoolean("available"));
        assertEquals(served, check.getString("latestVersion"));

        // The first install is refused, and the unknown-sources settings screen is opened.
        JSONObject refused = h.post("install_update");
        assertTrue(refused.getString("message"), refused.getString("message").startsWith("请先允许"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, h.startedActivities.get(h.startedActivities.size() - 1).getAction());

        // The user has allowed installs (PageHarness plays it); the signed package reaches the installer.
        JSONObject install = h.post("install_update");
        // On the second try the package reaches the installer, and the last progress phase is
        // installing.
        assertTrue(install.toString(), install.getBoolean("ok"));
        assertEquals("更新包已下载，正在打开系统安装器", install.getString("message"));
        assertEquals("installing", h.progress.get(h.progress.size() - 1).getString("phase"));
        Intent installer = h.startedActivities.get(h.startedActivities.size() - 1);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a FileProvider URI for the APK named with the served version.
        assertEquals("content://com.torbeno.cloud.fileprovider/updates/zebralink_" + served + ".apk", installer.getData().toString());
    }

    @Test
    public void anOrderIsCreatedUnpaidAndReadBack() throws Exception {
        signIn();
        // The catalog offers at least one plan, and recording the installation succeeds.
        assertTrue(h.post("catalog").getJSONObject("data").getJSONObject("commerce").getJSONArray("plans").length() > 0);
        assertTrue(h.post("record_installation").getBoolean("ok"));
        JSONObject created = h.post("create_app_order", "planId", "pro", "billingCycle", "monthly").getJSONObject("data");
        JSONObject order = h.post("app_order_status", "orderId", created.getString("orderId")).getJSONObject("data").getJSONObject("order");
        // A new order reads back unpaid with its plan; an unknown order id is refused.
        assertFalse(order.getBoolean("paid"));
        assertEquals("pro", order.getString("planId"));
        assertFalse(h.post("app_order_status", "orderId", "ord_missing").getBoolean("ok"));
    }

    @Test
    public void externalUrlsOpenOutsideAndTextIsCopied() throws Exception {
        h.post("ready");
        // A file URL is refused; an https URL opens in an ACTION_VIEW activity.
        assertFalse(h.post("open_external_url", "url", "file:///sdcard/x").getBoolean("ok"));
        assertTrue(h.post("open_external_url", "url", "https://pay.example/order/1").getBoolean("ok"));
        Intent opened = h.startedActivities.get(h.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://pay.example/order/1", opened.getDataString());

        // Empty text is refused; other text ends up on the primary clip.
        assertFalse(h.post("copy_to_clipboard", "text", "").getBoolean("ok"));
        assertTrue(h.post("copy_to_clipboard", "text", "ord_123").getBoolean("ok"));
        ClipboardManager clipboard = (ClipboardManager) h.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ord_123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void readyRestoresAStoredSessionAndLogoutClearsItAndTheCachedSnapshot() throws Exception {
        signIn();
        // relaunch restarts the activity, and ready restores the stored session without a new
        // login.
        h.relaunch();
        JSONObject restored = h.post("ready");
        assertEquals(EMAIL, restored.getJSONObject("app").getJSONObject("user").getString("email"));
        assertEquals("app", h.waitFor("app", 10_000).getString("screen"));

        h.post("logout");
        assertEquals("login", h.waitFor("login", 10_000).getString("screen"));
        SharedPreferences prefs = h.activity().getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE);
        // Logout removes the cached app snapshot from the preferences, and after another relaunch
        // ready reports being logged out.
        assertFalse(prefs.contains(MainActivity.PREF_CACHED_APP));
        h.relaunch();
        assertEquals("未登录", h.post("ready").getString("message"));
    }

    @Test
    public void theOlderBridgesDriveTheSameAccountAndBars() throws Exception {
        h.call("DaguoBridge", "ready");
        // The older bridge goes through the same login checks; an empty password gets the fill-in
        // message.
        h.call("DaguoBridge", "login", EMAIL, "");
        assertEquals("请填写邮箱和密码", h.waitFor("login", 5_000).getString("message"));
        h.call("DaguoBridge", "login", EMAIL, PASSWORD);
        h.waitFor("app", 30_000);
        h.call("DaguoBridge", "selectLine", "sg-01");
        assertEquals("sg-01", h.state.getString("selectedLineId"));
        // Marks the render count, so the wait below looks only at pushes sent after the refresh.
        int before = h.renders.size();
        h.call("DaguoBridge", "refresh");
        h.waitUntil("the refreshed config", 30_000, page -> h.renders.subList(before, h.renders.size()).stream()
                .anyMatch(push -> push.optJSONObject("app") != null && push.optJSONObject("app").has("connection")));
        // toggleVpn has no argument: the first call connects to SG (the line chosen above), and
        // the second disconnects.
        h.call("DaguoBridge", "toggleVpn");
        assertEquals("SG", h.waitFor("connected", 90_000).getString("exitCountryCode"));
        h.call("DaguoBridge", "toggleVpn");
        h.waitFor("disconnected", 15_000);
        h.call("DaguoBridge", "logout");
        h.waitFor("login", 10_000);

        h.call("ZebraLinkShell", "updateSystemBars", "{\"background\":\"#102030\",\"status\":\"#ffffff\",\"navigation\":\"#000000\"}");
        // The valid background is applied as opaque ARGB, so #102030 becomes 0xff102030.
        assertEquals(0xff102030, shadowOf(h.webView()).getBackgroundColor());
        h.call("ZebraLinkShell", "updateSystemBars", "{\"background\":\"#405060\",\"status\":\"nope\",\"navigation\":\"#000000\"}");
        // An invalid status colour rejects the whole update, and the background stays as it was.
        assertEquals(0xff102030, shadowOf(h.webView()).getBackgroundColor());
    }

    @Test
    public void aRendererCrashRebuildsThePageWithItsBridges() throws Exception {
        signIn();
        WebView crashed = h.webView();
        // Reports the renderer as gone with null detail, as the system would after a crash.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);
        h.settle(500);
        // A new WebView takes over, and its bridges answer ready with the signed-in account.
        assertNotSame(crashed, h.webView());
        assertNotNull(h.post("ready").optJSONObject("app"));
    }
}
