/*
 * Checks three parts of DaguoRuleSet: which package file resolveActiveRulePackage picks among the
 * remote, bundled and previous copies, how parseManifest and downloadRule treat a served manifest,
 * and that a DeferredTaskRunner run clears the static updating flag. All tests work in the app's
 * files/rules directory. Selection tests write package bytes plus a version file through install
 * and compare the File returned. Manifest tests serve fixed JSON from a loopback HttpServer that
 * records each requested path.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import app.runtime.DeferredTaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rule packages: which package the connect path picks, how a rule manifest is read, and the
 * in-flight flag after a background update. Package selection needs the stand-in core
 * (libzebracore_ffi on java.library.path) to accept or reject a package.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleSetTest {
    private Context context;
    private File rules;
    private HttpServer server;
    /**
     * Paths the server received, appended on server threads under the list's own lock; compared
     * whole to prove the package URL was never fetched.
     */
    private final List<String> requested = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        rules = new File(context.getFilesDir(), "rules");
        rules.mkdirs();
        // updating is static and outlives a test, so it is cleared here rather than assumed false.
        DaguoRuleSet.updating.set(false);
    }

    @After
    public void tearDown() {
        // Only serve creates a server, so tests that served nothing have none to stop; stop(0)
        // closes it without waiting.
        if (server != null) server.stop(0);
    }

    // ---- package selection (needs the stand-in core) ----

    private byte[] bundledAsset() throws Exception {
        // Bytes of the packaged asset, which the core accepts; used as valid content for installs
        // and to compare a recopied file.
        try (InputStream input = context.getAssets().open("rules/zebracore-rules.zlr")) {
            return DaguoRuleSet.readStream(input);
        }
    }

    /**
     * Overwrites the package file, then writes the sibling version file that versionFileOf names.
     */
    private static void install(File rulePackage, byte[] content, String version) throws Exception {
        try (FileOutputStream out = new FileOutputStream(rulePackage)) {
            out.write(content);
        }
        DaguoRuleSet.writeVersionFile(rulePackage, version);
    }

    private static byte[] junk() {
        // Sixty-four bytes of the letter x, content the core rejects as a package.
        byte[] content = new byte[64];
        Arrays.fill(content, (byte) 'x');
        return content;
    }

    @Test
    public void packageSelectionTakesTheNewerValidPackageAndDeletesRejectedOnes() throws Exception {
        assertTrue("stand-in core must be loaded", ZebraCoreRuntime.canValidateRulePackages());
        DaguoVpnService service = Robolectric.buildService(DaguoVpnService.class).create().get();
        File bundled = new File(rules, "zebracore-rules.bundled.zlr");
        File remote = new File(rules, "zebracore-rules.zlr");

        // Nothing on disk: the bundled package is copied out, tagged with manifest.json's version.
        assertEquals(bundled, DaguoRuleSet.resolveActiveRulePackage(service));
        assertEquals("2026.12.01", DaguoRuleSet.readVersionFile(bundled));

        install(remote, bundledAsset(), "2026.12.15");
        // The remote copy at 2026.12.15 is valid and newer than the bundled 2026.12.01, so it
        // wins; reinstalled at 2026.11.30, it loses to the bundled copy.
        assertEquals(remote, DaguoRuleSet.resolveActiveRulePackage(service));
        install(remote, bundledAsset(), "2026.11.30");
        assertEquals(bundled, DaguoRuleSet.resolveActiveRulePackage(service));

        // A newer download the core rejects is deleted with its version file.
        install(remote, junk(), "2026.12.31");
        // The newest version of all, yet rejected by the core, so selection falls back to the
        // bundled copy.
        assertEquals(bundled, DaguoRuleSet.resolveActiveRulePackage(service));
        assertFalse(remote.exists());
        assertFalse(DaguoRuleSet.versionFileOf(remote).exists());

        // A rejected bundled copy (right version, bad content) is recopied from the assets once.
        install(bundled, junk(), "2026.12.01");
        assertEquals(bundled, DaguoRuleSet.resolveActiveRulePackage(service));
        // The rejected bytes were replaced with the asset's bytes, not merely skipped.
        assertArrayEquals(bundledAsset(), DaguoRuleSet.readStream(new FileInputStream(bundled)));
    }

    @Test
    public void previousPackageIsTheLastFallback() throws Exception {
        assertTrue("stand-in core must be loaded", ZebraCoreRuntime.canValidateRulePackages());
        DaguoVpnService service = Robolectric.buildService(DaguoVpnService.class).create().get();
        File previous = new File(rules, "zebracore-rules.previous.zlr");
        install(new File(rules, "zebracore-rules.zlr"), junk(), "2026.12.31");
        install(previous, bundledAsset(), "2026.12.10");
        // A directory in the way of the temporary copy makes the bundled package unavailable.
        assertTrue(new File(rules, "zebracore-rules.bundled.zlr.tmp").mkdirs());

        // With the remote copy rejected and the bundled copy blocked, the previous copy at
        // 2026.12.10 is returned.
        assertEquals(previous, DaguoRuleSet.resolveActiveRulePackage(service));
        assertFalse(new File(rules, "zebracore-rules.zlr").exists());
    }

    // ---- the rule manifest ----

    private String serve(String path, String body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // Each path gets its own context on the shared server; serving the same path twice would
        // make createContext throw.
        server.createContext(path, exchange -> {
            synchronized (requested) {
                requested.add(exchange.getRequestURI().getPath());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static List<String> names(ArrayList entries) {
        List<String> names = new ArrayList<>();
        // entries is a raw list; each element is cast to ServerDescriptor, so any other type would
        // throw ClassCastException.
        for (Object entry : entries) names.add(((ServerDescriptor) entry).name);
        return names;
    }

    @Test
    public void manifestWithInvalidRoutingFollowsTheDefaultTableAndHasNoPackage() throws Exception {
        String url = serve("/manifest", "{\"version\":\"2026.12.15\",\"files\":["
                + "{\"name\":\"acl-google\",\"apiPath\":\"/api/clients/rules/files/acl-google.srs\",\"path\":\"/other\"},"
                + "{\"name\":\"acl-extra\",\"path\":\"/android/rules/acl-extra.srs\"},"
                + "{\"name\":\"acl-ai\",\"path\":\"/android/rules/acl-ai.srs\"}],"
                + "\"clientRouting\":{\"ruleSetNames\":[\"acl-extra\"]}}");

        ArrayList entries = DaguoRuleSet.parseManifest(rules, url);

        // The incomplete clientRouting is saved but read back as the default table: its order,
        // without acl-extra, and no package entry since the manifest has no zebraCorePackage.
        assertTrue(new File(rules, "client-routing.json").isFile());
        assertEquals(Arrays.asList("acl-ai", "acl-google"), names(entries));
        ServerDescriptor ai = (ServerDescriptor) entries.get(0);
        // A path is kept as written, and fileName is its last segment.
        assertEquals("/android/rules/acl-ai.srs", ai.path);
        assertEquals("acl-ai.srs", ai.fileName);
        // Where both are given, apiPath is used and the path /other is ignored.
        assertEquals("/api/clients/rules/files/acl-google.srs", ((ServerDescriptor) entries.get(1)).path);
    }

    @Test
    public void packageWithABadSha256IsSkippedWithoutDownload() throws Exception {
        String packageUrl = serve("/zlr", "not fetched");
        // The version has spaces around it, and the sha256 has four hex digits, not the sixty-four
        // of a SHA-256 digest.
        String url = serve("/manifest", "{\"version\":\" 2026.12.15 \",\"files\":["
                + "{\"name\":\"acl-ai\",\"path\":\"/android/rules/acl-ai.srs\"}],"
                + "\"zebraCorePackage\":{\"filename\":\"zebracore-rules.zlr\",\"apiPath\":\"" + packageUrl
                + "\",\"sha256\":\"1234\"}}");

        ArrayList entries = DaguoRuleSet.parseManifest(rules, url);
        // The package entry is expected last, after the rule files, with its version trimmed.
        ServerDescriptor zlr = (ServerDescriptor) entries.get(entries.size() - 1);
        assertEquals("zebracore-rules.zlr", zlr.fileName);
        assertEquals("2026.12.15", zlr.version);

        // downloadRule refuses the entry without any request, so only /manifest was fetched and no
        // file is written.
        assertFalse(DaguoRuleSet.downloadRule(zlr, new File(rules, zlr.fileName)));
        assertEquals(Arrays.asList("/manifest"), requested);
        assertFalse(new File(rules, "zebracore-rules.zlr").exists());
    }

    // ---- the in-flight flag ----

    @Test
    public void backgroundUpdateReleasesTheInFlightFlag() throws Exception {
        // Updated just now, so the 24-hour gate ends the update before any network use.
        context.getSharedPreferences("daguo_rules", 0).edit()
                .putLong("last_update_ms", System.currentTimeMillis()).commit();
        // Claims the flag as a caller would before starting the runner; run must release it even
        // when the gate ends it early.
        assertTrue(DaguoRuleSet.updating.compareAndSet(false, true));

        new DeferredTaskRunner(4, context, rules).run();

        assertFalse(DaguoRuleSet.updating.get());
    }
}
