/*
 * Runs ApiClient against two loopback HTTPS hosts, stored in order as its base URLs in shared
 * preferences. Per-host hit counters show which host each request reached. Each test sets a status
 * and body per host, calls one ApiClient method, and checks the result or exception along with the
 * counts. setUp also clears the static ApiClient.lastGoodBaseUrl, which would otherwise outlive a
 * test. Two tests call static validators directly with hand-built JSON.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Conscrypt off: its EC parameters break the JDK TLS stack that HttpsURLConnection uses. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static SSLContext tls;
    private static Host first;
    private static Host second;
    private ApiClient api;

    /** One loopback HTTPS host that answers every request with the status and body it is given. */
    private static final class Host {
        final HttpsServer server;
        /**
         * answer resets this to 0, so a count covers only requests since the last answer call.
         */
        final AtomicInteger hits = new AtomicInteger();
        /**
         * volatile because the server answers on its own thread while the test thread sets status
         * and body.
         */
        volatile int status;
        volatile String body;

        Host() throws IOException {
            // Port 0 lets the system pick a free port, and url reads the actual port back.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.start();
        }

        void answer(int status, String body) {
            this.status = status;
            this.body = body;
            hits.set(0);
        }

        String url() {
            return "https://127.0.0.1:" + server.getAddress().getPort();
        }

        private void handle(HttpExchange exchange) throws IOException {
            hits.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A positive length sends a fixed Content-Length, and every body used here is
            // non-empty.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    /** The hosts use the stand-in server's key (SAN 127.0.0.1), which the test JVM's trust store holds. */
    @BeforeClass
    public static void startHosts() throws Exception {
        // Throws NullPointerException if the stub.server.storepass system property is missing.
        char[] password = System.getProperty("stub.server.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stub.server.dir"), "server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // SunJSSE is named so the server side also uses the JDK TLS stack rather than another
        // provider.
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        // Only key managers are passed, because this context serves the server side and presents
        // its key.
        tls.init(keys.getKeyManagers(), null, null);
        first = new Host();
        second = new Host();
    }

    @AfterClass
    public static void stopHosts() {
        // stop(0) closes at once without waiting for open exchanges.
        first.server.stop(0);
        second.server.stop(0);
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The hosts are stored as a JSON array, first then second, and commit writes them
        // synchronously before ApiClient is built.
        context.getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE).edit()
                .putString("zebralink.apiBaseUrls.v1", new JSONArray().put(first.url()).put(second.url()).toString())
                .commit();
        ApiClient.lastGoodBaseUrl = "";
        api = new ApiClient(context);
    }

    @Test
    public void gatewayErrorMovesAGetToTheNextHostButNotAPostWithoutIdempotencyKey() throws Exception {
        first.answer(502, "<html>bad gateway</html>");
        second.answer(200, "{\"devices\":[{\"id\":\"d1\"}]}");
        assertEquals("d1", api.appDevices("token").getJSONArray("devices").getJSONObject(0).getString("id"));
        assertEquals(1, first.hits.get());
        assertEquals(1, second.hits.get());

        // Cleared again so the POST part starts from the same state setUp left for the GET part.
        ApiClient.lastGoodBaseUrl = "";
        first.answer(502, "<html>bad gateway</html>");
        second.answer(200, "{}");
        try {
            api.appLogout("token");
            fail("POST replayed on another host");
        } catch (Exception expected) {
            // The refused POST must surface as an IOException, not as an ApiException.
            assertTrue(expected instanceof IOException);
        }
        assertEquals(1, first.hits.get());
        assertEquals(0, second.hits.get());
    }

    @Test
    public void apiErrorIsFinal() throws Exception {
        // A 401 with a JSON error body must not move to the second host, which its hit count of 0
        // confirms.
        first.answer(401, "{\"error\":\"登录已失效\",\"code\":\"SESSION_INVALID\"}");
        second.answer(200, "{}");
        try {
            api.appUsage("token");
            fail("no ApiException");
        } catch (ApiClient.ApiException expected) {
            // status is read from body() and code from payload, so both views of the error are
            // checked.
            assertEquals(401, expected.body().getInt("status"));
            assertEquals("SESSION_INVALID", expected.payload.getString("code"));
        }
        assertEquals(0, second.hits.get());
    }

    @Test
    public void publicEndpointRefusesDedicatedData() throws Exception {
        String dedicated = "{\"app\":{\"user\":{\"id\":\"u1\"},\"connection\":{\"lines\":[{\"id\":\"jp-1\",\"dedicated\":true}]}}}";
        first.answer(200, dedicated);
        try {
            api.me("token");
            fail("dedicated line accepted on /api/app/me");
        } catch (ApiClient.ApiException expected) {
            assertEquals("CONNECTION_SCOPE_UNCONFIRMED", expected.body().getString("code"));
        }
        // This reply marks dedicated access through access.scope instead of a dedicated line.
        first.answer(200, "{\"app\":{\"user\":{\"id\":\"u1\"},\"access\":{\"scope\":\"dedicated\"}}}");
        try {
            api.me("token");
            fail("dedicated access accepted on /api/app/me");
        } catch (ApiClient.ApiException expected) {
            // Here only the 409 status is asserted, not the error code.
            assertEquals(409, expected.body().getInt("status"));
        }
        // The same answer on a path that is not public passes.
        first.answer(200, dedicated);
        assertTrue(api.appDevices("token").has("app"));
    }

    @Test
    public void connectionScopeMustMatchItsLines() throws Exception {
        // The shared prefix ends at connectable:, so each payload appends true or false and closes
        // the object itself.
        String scope = "\"connectionScope\":{\"version\":1,\"capability\":\"dedicated-connect-v1\","
                + "\"mode\":\"dedicated\",\"selectedLineId\":\"jp\",\"connectable\":";
        // The accepted shape has version 1 and connectable true, with a dedicated line whose
        // logicalLineId matches selectedLineId jp and which has a connectUri.
        ApiClient.validateConnectionScope(new JSONObject("{\"connection\":{" + scope
                + "true},\"lines\":[{\"id\":\"jp-1\",\"logicalLineId\":\"jp\",\"dedicated\":true,\"connectUri\":\"vless://a\"}]}}"));
        // Each refused payload differs from the accepted one: version 2 with no lines, a dedicated
        // line for us instead of jp, a jp line neither dedicated nor with a connectUri,
        // connectable false with an otherwise valid line, and connectable false with only a
        // uriProfile.
        String[] refused = {
                "{\"connection\":{" + scope.replace("\"version\":1", "\"version\":2") + "true},\"lines\":[]}}",
                "{\"connection\":{" + scope + "true},\"lines\":[{\"id\":\"us-1\",\"logicalLineId\":\"us\",\"dedicated\":true}]}}",
                "{\"connection\":{" + scope + "true},\"lines\":[{\"id\":\"jp-1\",\"logicalLineId\":\"jp\"}]}}",
                "{\"connection\":{" + scope + "false},\"lines\":[{\"id\":\"jp-1\",\"logicalLineId\":\"jp\",\"dedicated\":true,\"connectUri\":\"vless://a\"}]}}",
                "{\"connection\":{" + scope + "false},\"uriProfile\":\"vless://a\"}}",
        };
        for (String payload : refused) {
            try {
                ApiClient.validateConnectionScope(new JSONObject(payload));
                fail("accepted " + payload);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void normalizeBaseUrlKeepsOnlyBareHttpsOrigins() {
        // Surrounding spaces and one trailing slash are removed, and the explicit port is kept.
        assertEquals("https://api.example:8443", SessionTokenStore.normalizeBaseUrl(" https://api.example:8443/ "));
        // Each refused input must map to null: plain http, user info, a path, a double slash, a
        // query, a fragment, port 0, no host, the empty string and null.
        String[] refused = {"http://api.example", "https://user@api.example", "https://api.example/v1",
                "https://api.example//", "https://api.example?x=1", "https://api.example#x", "https://api.example:0", "https://", "", null};
        for (String url : refused) {
            // url is the assertion message, so a failure names the input that passed.
            assertNull(url, SessionTokenStore.normalizeBaseUrl(url));
        }
    }
}
