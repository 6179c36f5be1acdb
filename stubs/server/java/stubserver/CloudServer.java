// STAND-IN cloud server (own code, not the product's): see the class comment below and the README.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Stand-in for the ZebraLink cloud: own code, written from the program's callers, not the real
 * service. One HTTPS server on 127.0.0.1:443 answers every fixed host name the program uses (the
 * hosts file stubs/server/hosts maps them here): the app API, the rule manifest and files, the
 * update manifest and APK, the DNS leak-test endpoints, the egress trace, generate_204 and the
 * speed-test download. It works from the data it holds (seeded from stubs/server/cloud-data.json):
 * accounts, sessions, devices, codes, orders (left unpaid), usage, and the encrypted-app-v1 config
 * envelope sealed to the request's own public key. Each line has a TCP endpoint on loopback; the
 * line in use is the one holding the newest open connection, and the trace reports its country.
 * The bootstrap document is signed with the program's own key: this server has none to offer.
 */
public final class CloudServer {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String HANDOVER_KEY = "stubserver.CloudServer.stop";
    static final String CAPABILITY_SHA256 = "rsa-oaep-256+a256gcm/v1";
    static final String CAPABILITY_SHA1 = "rsa-oaep-1+a256gcm/v1";
    static final long GIB = 1024L * 1024L * 1024L;
    static final long DAY_MS = 86_400_000L;
    static final long CODE_TTL_MS = 10 * 60_000L;
    static final long ORDER_TTL_MS = 30 * 60_000L;

    private static CloudServer running;

    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final Map<String, JSONObject> plans = new LinkedHashMap<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String[]> retryTokens = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, String> installations = new HashMap<>();
    private final Map<String, Long> leakTests = new HashMap<>();
    private final Map<String, Object[]> idempotent = new HashMap<>();
    private final JSONArray probeReports = new JSONArray();
    private final List<Object[]> lineConnections = new ArrayList<>();
    private long connectionSequence;
    private HttpsServer https;

    /** Starts the server once per JVM; a start from another class loader takes the port over. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (running != null) return;
            Object previous = System.getProperties().get(HANDOVER_KEY);
            if (previous instanceof Runnable) ((Runnable) previous).run();
            CloudServer server = new CloudServer(loadSeed());
            server.listen();
            running = server;
            System.getProperties().put(HANDOVER_KEY, (Runnable) server::stop);
        }
    }

    /** The last code the server sent to this address, as a test reads it from the mail log. */
    public static String lastCode(String email) {
        CloudServer server = running;
        if (server == null) return null;
        synchronized (server) {
            String[] code = server.codes.get(normalizeEmail(email));
            return code == null ? null : code[0];
        }
    }

    /** Marks an order paid, as the payment provider would; only a test calls this. */
    public static boolean markOrderPaid(String orderId) {
        CloudServer server = running;
        if (server == null) return false;
        synchronized (server) {
            JSONObject order = server.orders.get(orderId);
            if (order == null || order.optBoolean("paid")) return false;
            Account account = server.accounts.get(order.optString("email"));
            JSONObject plan = server.plans.get(order.optString("planId"));
            long now = now();
            account.planId = plan.optString("id");
            account.quotaBytes = plan.optLong("trafficGb") * GIB;
            account.deviceLimit = plan.optInt("deviceLimit", account.deviceLimit);
            account.expiresAt = Math.max(account.expiresAt, now) + cycleDays(order.optString("billingCycle")) * DAY_MS;
            try {
                order.put("paid", true).put("status", "paid").put("paymentStatus", "paid").put("paidAt", iso(now));
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
            return true;
        }
    }

    /** Drops every connection a line holds, as its server going down and back up would; only a test calls this. */
    public static boolean dropLine(String id) {
        CloudServer server = running;
        Line line = server == null ? null : server.lines.get(id);
        if (line == null) return false;
        line.dropConnections();
        return true;
    }

    /** Every probe report received so far, as a JSON array. */
    public static String probeReports() {
        CloudServer server = running;
        if (server == null) return "[]";
        synchronized (server) {
            return server.probeReports.toString();
        }
    }

    private CloudServer(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray planList = seed.getJSONArray("plans");
        for (int i = 0; i < planList.length(); i++) plans.put(planList.getJSONObject(i).getString("id"), planList.getJSONObject(i));
        JSONArray lineList = seed.getJSONArray("lines");
        for (int i = 0; i < lineList.length(); i++) {
            Line line = new Line(lineList.getJSONObject(i));
            lines.put(line.id, line);
        }
        JSONArray accountList = seed.getJSONArray("accounts");
        long now = now();
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject item = accountList.getJSONObject(i);
            JSONObject plan = plans.get(item.getString("planId"));
            Account account = new Account(normalizeEmail(item.getString("email")), item.optString("name"), item.getString("password"));
            account.planId = plan.getString("id");
            account.quotaBytes = item.optLong("quotaBytes", plan.getLong("trafficGb") * GIB);
            account.deviceLimit = item.optInt("deviceLimit", plan.getInt("deviceLimit"));
            account.expiresAt = now + item.getLong("daysLeft") * DAY_MS;
            account.resetDay = item.optInt("resetDay", 1);
            account.uploadBytes = item.optLong("uploadBytes");
            account.downloadBytes = item.optLong("downloadBytes");
            account.aiEgressCountry = item.optString("aiEgressCountryCode");
            JSONArray ids = item.getJSONArray("lineIds");
            for (int j = 0; j < ids.length(); j++) account.lineIds.add(ids.getString(j));
            accounts.put(account.email, account);
        }
    }

    private static JSONObject loadSeed() throws Exception {
        File file = new File(System.getProperty("stub.server.data", "stubs/server/cloud-data.json"));
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private void listen() throws Exception {
        String dir = System.getProperty("stub.server.dir", "target/stub-server");
        char[] password = System.getProperty("stub.server.storepass", "stubserver").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        // The TLS stack the program's own connections get (Conscrypt inside Robolectric): there the
        // JDK's server side cannot start, as Conscrypt answers its EC parameter lookups.
        SSLContext tls = SSLContext.getInstance("TLS", SSLContext.getDefault().getProvider());
        tls.init(keys.getKeyManagers(), null, random);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        for (Line line : lines.values()) line.open(loopback);
        https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.server.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(daemon("stub-cloud-server")));
        https.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = daemon("stub-cloud-server-start").newThread(https::start);
        starter.start();
        starter.join();
    }

    private void stop() {
        if (https != null) https.stop(0);
        for (Line line : lines.values()) line.close();
        synchronized (System.getProperties()) {
            if (running == this) running = null;
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = hostOf(exchange);
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if ("speed.cloudflare.com".equals(host)) {
                if ("/cdn-cgi/trace".equals(path)) trace(exchange, host);
                else if ("/__down".equals(path)) download(exchange);
                else sendError(exchange, 404, "NOT_FOUND", "Not found");
            } else if ("cp.cloudflare.com".equals(host)) {
                if ("/generate_204".equals(path)) send(exchange, 204, null, null);
                else sendError(exchange, 404, "NOT_FOUND", "Not found");
            } else if (path.startsWith("/api/app/")) {
                api(exchange, method, path);
            } else if ("/api/clients/rules/manifest".equals(path)) {
                ruleManifest(exchange);
            } else if (path.startsWith("/api/clients/rules/files/")) {
                ruleFile(exchange, path.substring("/api/clients/rules/files/".length()));
            } else if (path.startsWith("/api/clients/dns/leak-test")) {
                leakTest(exchange, method, path);
            } else if ("/android/latest-android.json".equals(path)) {
                updateManifest(exchange);
            } else if (path.startsWith("/android/") && path.endsWith(".apk")) {
                updatePackage(exchange, path);
            } else {
                sendError(exchange, 404, "NOT_FOUND", "Not found");
            }
        } catch (ApiError error) {
            sendJson(exchange, error.status, error.body);
        } catch (Exception error) {
            System.err.println("[stub-server] " + exchange.getRequestURI() + " failed: " + error);
            sendError(exchange, 500, "INTERNAL", "服务暂时不可用");
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String method, String path) throws Exception {
        JSONObject body = readJson(exchange);
        Headers headers = exchange.getRequestHeaders();
        String key = headers.getFirst("Idempotency-Key");
        String replayKey = key == null || key.trim().isEmpty() ? null : method + " " + path + " " + key.trim();
        if (replayKey != null) {
            Object[] earlier;
            synchronized (this) {
                earlier = idempotent.get(replayKey);
            }
            if (earlier != null) {
                send(exchange, (Integer) earlier[0], "application/json; charset=utf-8", (byte[]) earlier[1]);
                return;
            }
        }
        int status = 200;
        JSONObject reply;
        try {
            reply = route(exchange, method, path, body);
        } catch (ApiError error) {
            status = error.status;
            reply = error.body;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        if (replayKey != null) {
            synchronized (this) {
                idempotent.put(replayKey, new Object[] {status, bytes});
            }
        }
        send(exchange, status, "application/json; charset=utf-8", bytes);
    }

    private JSONObject route(HttpExchange exchange, String method, String path, JSONObject body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (post && "/api/app/login-or-register".equals(path)) return loginOrRegister(headers, body);
        if (post && "/api/app/register".equals(path)) return register(headers, body);
        if (post && "/api/app/register-code/request".equals(path)) return issueCode(body, "email");
        if (post && "/api/app/password-reset/request".equals(path)) return issueCode(body, "reset");
        if (post && "/api/app/password-reset/confirm".equals(path)) return confirmReset(headers, body);
        if (get && "/api/app/catalog".equals(path)) return new JSONObject().put("ok", true).put("commerce", catalog());
        if (post && "/api/app/installations".equals(path)) return installation(headers);
        if (post && "/api/app/probe-report".equals(path)) return probeReport(body);
        Session session = authenticate(headers);
        Account account = accounts.get(session.email);
        if (get && "/api/app/me".equals(path)) return new JSONObject().put("ok", true).put("app", app(account));
        if (get && "/api/app/usage".equals(path)) return usage(account).put("ok", true);
        if (get && "/api/app/config".equals(path)) {
            return new JSONObject().put("ok", true).put("connection", seal(headers, connection(account)));
        }
        if (post && "/api/app/ai-egress".equals(path)) return aiEgress(account, body);
        if (post && "/api/app/orders".equals(path)) return createOrder(account, body);
        if (get && path.startsWith("/api/app/orders/")) return order(account, decode(path.substring("/api/app/orders/".length())));
        if (get && "/api/app/devices".equals(path)) return devices(account, session);
        if ("DELETE".equals(method) && path.startsWith("/api/app/devices/")) {
            return removeDevice(account, decode(path.substring("/api/app/devices/".length())));
        }
        if (post && "/api/app/logout".equals(path)) return logout(session);
        throw new ApiError(404, "NOT_FOUND", "接口不存在");
    }

    // ---------------------------------------------------------------- accounts and sessions

    private synchronized JSONObject loginOrRegister(Headers headers, JSONObject body) throws Exception {
        String email = requireEmail(body);
        Account account = accounts.get(email);
        String password = body.optString("password");
        String code = body.optString("code");
        if (account == null) {
            if (code.isEmpty()) {
                JSONObject error = errorBody("REGISTRATION_REQUIRED", "该邮箱尚未注册，请获取验证码完成注册");
                throw new ApiError(404, error.put("needsRegistration", true));
            }
            return createAccount(headers, email, password, code);
        }
        String retryToken = body.optString("deviceLimitRetryToken");
        String deviceKey = deviceKey(headers);
        if (!retryToken.isEmpty()) {
            String[] retry = retryTokens.remove(retryToken);
            if (retry == null || !retry[0].equals(email) || !retry[1].equals(deviceKey) || Long.parseLong(retry[2]) < now()) {
                throw new ApiError(400, "DEVICE_LIMIT_RETRY_INVALID", "设备替换已失效，请重新登录");
            }
            // The retry confirms replacing the device seen longest ago.
            Device oldest = null;
            for (Device device : account.devices.values()) {
                if (oldest == null || device.lastSeenAt < oldest.lastSeenAt) oldest = device;
            }
            if (oldest != null) dropDevice(account, oldest, "APP_DEVICE_LOGIN_REMOVED");
        } else if (!password.isEmpty()) {
            if (!account.passwordMatches(password)) throw new ApiError(400, "INVALID_CREDENTIALS", "邮箱或密码错误");
        } else if (!code.isEmpty()) {
            takeCode(email, "email", code);
        } else {
            throw new ApiError(400, "PASSWORD_REQUIRED", "请输入密码");
        }
        return session(account, headers);
    }

    private synchronized JSONObject register(Headers headers, JSONObject body) throws Exception {
        String email = requireEmail(body);
        if (accounts.containsKey(email)) throw new ApiError(409, "EMAIL_ALREADY_REGISTERED", "该邮箱已注册，请直接登录");
        return createAccount(headers, email, body.optString("password"), body.optString("code"));
    }

    private JSONObject createAccount(Headers headers, String email, String password, String code) throws Exception {
        if (password.length() < 6) throw new ApiError(400, "PASSWORD_TOO_SHORT", "密码至少 6 位");
        takeCode(email, "email", code);
        JSONObject terms = seed.getJSONObject("newAccount");
        JSONObject plan = plans.get(terms.getString("planId"));
        Account account = new Account(email, email.substring(0, email.indexOf('@')), password);
        account.planId = plan.getString("id");
        account.quotaBytes = terms.getLong("trafficGb") * GIB;
        account.deviceLimit = plan.getInt("deviceLimit");
        account.expiresAt = now() + terms.getLong("days") * DAY_MS;
        account.resetDay = LocalDate.ofEpochDay(Math.floorDiv(now(), DAY_MS)).getDayOfMonth();
        account.lineIds.addAll(lines.keySet());
        accounts.put(email, account);
        return session(account, headers);
    }

    private synchronized JSONObject issueCode(JSONObject body, String purpose) throws Exception {
        String email = requireEmail(body);
        // A reset code goes only to an existing account; the reply is the same either way.
        if (!"reset".equals(purpose) || accounts.containsKey(email)) {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            codes.put(email, new String[] {code, purpose, String.valueOf(now() + CODE_TTL_MS)});
            System.err.println("[stub-server] mail to " + email + ": " + purpose + " code " + code);
        }
        return new JSONObject().put("ok", true).put("sent", true).put("expiresInSeconds", CODE_TTL_MS / 1000);
    }

    private synchronized JSONObject confirmReset(Headers headers, JSONObject body) throws Exception {
        String email = requireEmail(body);
        Account account = accounts.get(email);
        if (account == null) throw new ApiError(400, "CODE_INVALID", "验证码无效或已过期");
        String newPassword = body.optString("newPassword");
        if (newPassword.length() < 6) throw new ApiError(400, "PASSWORD_TOO_SHORT", "密码至少 6 位");
        takeCode(email, "reset", body.optString("code"));
        account.setPassword(newPassword);
        for (Session session : sessions.values()) {
            if (session.email.equals(email) && session.revokedCode == null) session.revokedCode = "SESSION_REVOKED";
        }
        return session(account, headers);
    }

    private void takeCode(String email, String purpose, String code) throws ApiError {
        String[] issued = codes.get(email);
        if (issued == null || code.isEmpty() || !issued[0].equals(code.trim()) || !issued[1].equals(purpose)
                || Long.parseLong(issued[2]) < now()) {
            throw new ApiError(400, "CODE_INVALID", "验证码无效或已过期");
        }
        codes.remove(email);
    }

    /** Registers the caller's device on the account (within its limit) and opens a session. */
    private JSONObject session(Account account, Headers headers) throws Exception {
        String deviceKey = deviceKey(headers);
        Device device = account.devices.get(deviceKey);
        if (device == null) {
            if (account.devices.size() >= account.deviceLimit) {
                String retry = token();
                retryTokens.put(retry, new String[] {account.email, deviceKey, String.valueOf(now() + CODE_TTL_MS)});
                JSONObject error = errorBody("DEVICE_LIMIT_EXCEEDED", "登录设备数已达上限，可替换最早登录的设备");
                error.put("deviceLimitExceeded", true).put("limit", account.deviceLimit)
                        .put("used", account.devices.size()).put("deviceLimitRetryToken", retry);
                throw new ApiError(403, error);
            }
            device = new Device("dev_" + token().substring(0, 12), deviceKey, now());
            account.devices.put(deviceKey, device);
        }
        String name = headers.getFirst("X-ZebraLink-Device-Name");
        device.name = name == null || name.isEmpty() ? "Android" : decode(name);
        device.platform = headerOr(headers, "X-VPN01-Platform", "android");
        device.lastSeenAt = now();
        Session session = new Session(token(), account.email, deviceKey);
        sessions.put(session.token, session);
        return new JSONObject().put("ok", true).put("sessionToken", session.token).put("app", app(account));
    }

    private synchronized Session authenticate(Headers headers) throws ApiError {
        String authorization = headerOr(headers, "Authorization", "");
        if (!authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            throw new ApiError(401, "SESSION_REQUIRED", "请先登录");
        }
        Session session = sessions.get(authorization.substring(7).trim());
        if (session == null) throw new ApiError(401, "SESSION_INVALID", "登录已失效，请重新登录");
        if ("APP_DEVICE_LOGIN_REMOVED".equals(session.revokedCode)) {
            throw new ApiError(401, "APP_DEVICE_LOGIN_REMOVED", "该设备已被移出登录，请重新登录");
        }
        if (session.revokedCode != null) throw new ApiError(401, session.revokedCode, "登录已失效，请重新登录");
        Device device = accounts.get(session.email).devices.get(session.deviceKey);
        if (device != null) device.lastSeenAt = now();
        return session;
    }

    private synchronized JSONObject devices(Account account, Session current) throws Exception {
        JSONArray list = new JSONArray();
        for (Device device : account.devices.values()) {
            list.put(new JSONObject().put("id", device.id).put("name", device.name).put("platform", device.platform)
                    .put("current", device.key.equals(current.deviceKey)).put("removable", true)
                    .put("createdAt", iso(device.createdAt)).put("lastSeenAt", iso(device.lastSeenAt)));
        }
        return new JSONObject().put("ok", true).put("devices", list).put("limit", account.deviceLimit)
                .put("used", account.devices.size()).put("supportsRemoval", true);
    }

    private synchronized JSONObject removeDevice(Account account, String id) throws Exception {
        for (Device device : account.devices.values()) {
            if (device.id.equals(id)) {
                dropDevice(account, device, "APP_DEVICE_LOGIN_REMOVED");
                return new JSONObject().put("ok", true).put("removed", true).put("id", id);
            }
        }
        throw new ApiError(404, "DEVICE_NOT_FOUND", "设备不存在或已移除");
    }

    private void dropDevice(Account account, Device device, String code) {
        account.devices.remove(device.key);
        for (Session session : sessions.values()) {
            if (session.email.equals(account.email) && session.deviceKey.equals(device.key) && session.revokedCode == null) {
                session.revokedCode = code;
            }
        }
    }

    private synchronized JSONObject logout(Session session) throws Exception {
        sessions.remove(session.token);
        Account account = accounts.get(session.email);
        boolean stillUsed = false;
        for (Session other : sessions.values()) {
            stillUsed |= other.email.equals(session.email) && other.deviceKey.equals(session.deviceKey) && other.revokedCode == null;
        }
        // Logging out frees the device's slot unless another live session still holds it.
        if (!stillUsed) account.devices.remove(session.deviceKey);
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject installation(Headers headers) throws Exception {
        String key = deviceKey(headers);
        String id = installations.get(key);
        boolean created = id == null;
        if (created) {
            id = "inst_" + token().substring(0, 12);
            installations.put(key, id);
        }
        return new JSONObject().put("ok", true).put("id", id).put("created", created)
                .put("installedVersion", headerOr(headers, "X-VPN01-App-Version", ""));
    }

    private synchronized JSONObject probeReport(JSONObject body) throws Exception {
        JSONArray samples = body.optJSONArray("samples");
        JSONArray throughput = body.optJSONArray("throughput");
        probeReports.put(new JSONObject().put("receivedAt", iso(now()))
                .put("samples", samples == null ? new JSONArray() : samples)
                .put("throughput", throughput == null ? new JSONArray() : throughput));
        int count = (samples == null ? 0 : samples.length()) + (throughput == null ? 0 : throughput.length());
        return new JSONObject().put("ok", true).put("accepted", count);
    }

    // ---------------------------------------------------------------- account payloads

    private synchronized JSONObject app(Account account) throws Exception {
        long now = now();
        JSONObject plan = plans.get(account.planId);
        JSONObject access = new JSONObject().put("enabled", account.disabledReason(now).isEmpty())
                .put("disabledReason", account.disabledReason(now));
        JSONObject commerce = new JSONObject().put("planId", account.planId).put("planName", plan.optString("name"))
                .put("expiresAt", iso(account.expiresAt))
                .put("daysRemaining", Math.max(0, (account.expiresAt - now + DAY_MS - 1) / DAY_MS));
        JSONObject user = new JSONObject().put("email", account.email).put("name", account.name).put("usage", usage(account));
        return new JSONObject().put("user", user).put("access", access).put("commerce", commerce);
    }

    private synchronized JSONObject usage(Account account) throws Exception {
        long now = now();
        long used = account.uploadBytes + account.downloadBytes;
        long remaining = Math.max(0, account.quotaBytes - used);
        LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(now, DAY_MS));
        LocalDate reset = today.withDayOfMonth(Math.min(account.resetDay, today.lengthOfMonth()));
        if (!reset.isAfter(today)) {
            LocalDate next = today.plusMonths(1);
            reset = next.withDayOfMonth(Math.min(account.resetDay, next.lengthOfMonth()));
        }
        long resetAt = reset.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return new JSONObject().put("reliable", true).put("updatedAt", iso(now))
                .put("usage", new JSONObject().put("uploadBytes", account.uploadBytes).put("downloadBytes", account.downloadBytes)
                        .put("totalBytes", used).put("totalHuman", human(used)))
                .put("limit", new JSONObject().put("bytes", account.quotaBytes).put("human", human(account.quotaBytes)))
                .put("remaining", new JSONObject().put("bytes", remaining).put("human", human(remaining)))
                .put("reset", new JSONObject().put("resetAt", iso(resetAt)).put("text", reset + " 重置流量"));
    }

    private synchronized JSONObject connection(Account account) throws Exception {
        boolean enabled = account.disabledReason(now()).isEmpty();
        JSONArray lineList = new JSONArray();
        Map<String, JSONArray> byCountry = new LinkedHashMap<>();
        String recommended = "";
        int bestPing = Integer.MAX_VALUE;
        for (String id : account.lineIds) {
            Line line = lines.get(id);
            JSONObject item = new JSONObject().put("id", line.id).put("logicalLineId", line.id).put("name", line.name)
                    .put("region", line.region).put("countryCode", line.countryCode).put("tier", line.tier)
                    .put("protocol", line.protocol).put("pingMs", line.pingMs);
            // A disabled account gets the line list without anything to connect with.
            if (enabled) item.put("connectUri", line.connectUri(account.email));
            lineList.put(item);
            byCountry.computeIfAbsent(line.countryCode, country -> new JSONArray()).put(line.id);
            if (line.pingMs < bestPing) {
                bestPing = line.pingMs;
                recommended = line.id;
            }
        }
        JSONArray directions = new JSONArray();
        for (Map.Entry<String, JSONArray> entry : byCountry.entrySet()) {
            directions.put(new JSONObject().put("countryCode", entry.getKey()).put("lineIds", entry.getValue()));
        }
        return new JSONObject().put("lines", lineList).put("recommendedLineId", recommended)
                .put("smartPool", new JSONObject(seed.getJSONObject("smartPool").toString()))
                .put("aiEgress", aiEgressPolicy(account))
                .put("directions", new JSONObject().put("items", directions))
                .put("bootConnect", new JSONObject(seed.getJSONObject("bootConnect").toString()));
    }

    private JSONObject aiEgressPolicy(Account account) throws Exception {
        JSONArray ids = new JSONArray();
        for (String id : account.lineIds) {
            if (lines.get(id).countryCode.equals(account.aiEgressCountry)) ids.put(id);
        }
        return new JSONObject().put("enabled", ids.length() > 0).put("preferCountry", account.aiEgressCountry).put("lineIds", ids);
    }

    private synchronized JSONObject aiEgress(Account account, JSONObject body) throws Exception {
        String country = body.optString("countryCode").trim().toUpperCase(Locale.ROOT);
        if (!country.isEmpty()) {
            boolean offered = false;
            for (String id : account.lineIds) offered |= lines.get(id).countryCode.equals(country);
            if (!offered) throw new ApiError(400, "AI_EGRESS_COUNTRY_UNAVAILABLE", "该国家或地区暂无可用的 AI 线路");
        }
        account.aiEgressCountry = country;
        return new JSONObject().put("ok", true).put("aiEgress", aiEgressPolicy(account));
    }

    private JSONObject catalog() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject plan : plans.values()) list.put(new JSONObject(plan.toString()));
        return new JSONObject().put("plans", list).put("trialOffer", new JSONObject().put("eligible", false));
    }

    // ---------------------------------------------------------------- orders

    private synchronized JSONObject createOrder(Account account, JSONObject body) throws Exception {
        JSONObject plan = plans.get(body.optString("planId"));
        if (plan == null) throw new ApiError(400, "PLAN_NOT_FOUND", "套餐不存在");
        String cycle = body.optString("billingCycle", "monthly");
        if (cycleDays(cycle) == 0) throw new ApiError(400, "BILLING_CYCLE_INVALID", "计费周期无效");
        long now = now();
        String id = "ord_" + token().substring(0, 16);
        JSONObject order = new JSONObject().put("id", id).put("orderId", id).put("orderNo", String.valueOf(now) + orders.size())
                .put("planId", plan.getString("id")).put("planName", plan.optString("name")).put("billingCycle", cycle)
                .put("amountCny", plan.optDouble(cycle + "PriceCny")).put("currency", "CNY")
                .put("paymentMethod", body.optString("paymentMethod", "")).put("status", "pending")
                .put("paymentStatus", "unpaid").put("paid", false).put("createdAt", iso(now))
                .put("paymentExpiresAt", iso(now + ORDER_TTL_MS)).put("email", account.email);
        orders.put(id, order);
        return new JSONObject().put("ok", true).put("orderId", id).put("order", publicOrder(order, now));
    }

    private synchronized JSONObject order(Account account, String id) throws Exception {
        JSONObject order = orders.get(id);
        if (order == null || !order.optString("email").equals(account.email)) throw new ApiError(404, "ORDER_NOT_FOUND", "订单不存在");
        return new JSONObject().put("ok", true).put("order", publicOrder(order, now()));
    }

    private JSONObject publicOrder(JSONObject order, long now) throws Exception {
        JSONObject copy = new JSONObject(order.toString());
        copy.remove("email");
        if (!copy.optBoolean("paid") && Instant.parse(copy.getString("paymentExpiresAt")).toEpochMilli() < now) {
            copy.put("status", "expired");
        }
        return copy;
    }

    private static long cycleDays(String cycle) {
        if ("monthly".equals(cycle)) return 30;
        if ("quarterly".equals(cycle)) return 90;
        if ("yearly".equals(cycle)) return 365;
        return 0;
    }

    // ---------------------------------------------------------------- the config envelope

    /** Seals the connection to the request's public key as the encrypted-app-v1 envelope. */
    private JSONObject seal(Headers headers, JSONObject connection) throws Exception {
        String capability = headerOr(headers, "X-ZebraLink-Config-Crypto", "");
        String publicKeyText = headerOr(headers, "X-ZebraLink-Config-Public-Key", "");
        String nonce = headerOr(headers, "X-ZebraLink-Config-Nonce", "");
        if (!CAPABILITY_SHA256.equals(capability) && !CAPABILITY_SHA1.equals(capability)) {
            throw new ApiError(400, "CONFIG_CRYPTO_REQUIRED", "客户端未提供可用的配置加密能力");
        }
        if (publicKeyText.isEmpty() || nonce.isEmpty()) throw new ApiError(400, "CONFIG_CRYPTO_REQUIRED", "客户端未提供配置加密公钥");
        byte[] encodedKey = Base64.getMimeDecoder().decode(publicKeyText);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        String keyId = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(encodedKey));
        long issuedAt = now();
        JSONObject associated = new JSONObject().put("version", 1).put("algorithm", capability).put("keyId", keyId)
                .put("requestNonce", nonce).put("issuedAt", issuedAt).put("expiresAt", issuedAt + 120_000L)
                .put("platform", "android");
        byte[] aad = associated.toString().getBytes(StandardCharsets.UTF_8);
        byte[] contentKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(contentKey);
        random.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
        gcm.updateAAD(aad);
        byte[] sealed = gcm.doFinal(connection.toString().getBytes(StandardCharsets.UTF_8));
        boolean sha256 = CAPABILITY_SHA256.equals(capability);
        Cipher rsa = Cipher.getInstance(sha256 ? "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, sha256
                ? new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
                : new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] wrappedKey = rsa.doFinal(contentKey);
        Arrays.fill(contentKey, (byte) 0);
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject encryption = new JSONObject(associated.toString())
                .put("wrappedKey", b64.encodeToString(wrappedKey)).put("iv", b64.encodeToString(iv))
                .put("ciphertext", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)))
                .put("aad", b64.encodeToString(aad));
        return new JSONObject().put("mode", "encrypted-app-v1").put("encryption", encryption);
    }

    // ---------------------------------------------------------------- rules, update, DNS leak test

    private void ruleManifest(HttpExchange exchange) throws Exception {
        File dir = new File(seed.getJSONObject("rulePackage").getString("dir"));
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) throw new ApiError(404, "RULES_NOT_FOUND", "暂无规则包");
        Arrays.sort(files);
        // The manifest's version is the one the package states in its own "version" line.
        String version = "";
        File zlr = new File(dir, "zebracore-rules.zlr");
        if (zlr.isFile()) {
            for (String line : Files.readAllLines(zlr.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("version ")) {
                    version = line.substring(8).trim();
                    break;
                }
            }
        }
        JSONArray list = new JSONArray();
        JSONObject zebra = null;
        for (File file : files) {
            String name = file.getName();
            JSONObject entry = new JSONObject().put("name", name.replaceFirst("\\.[^.]*$", "")).put("filename", name)
                    .put("apiPath", "/api/clients/rules/files/" + URLEncoder.encode(name, "UTF-8"))
                    .put("sha256", sha256(file)).put("size", file.length());
            list.put(entry);
            if ("zebracore-rules.zlr".equals(name)) zebra = entry;
        }
        JSONObject reply = new JSONObject().put("version", version).put("files", list);
        if (zebra != null) reply.put("zebraCorePackage", zebra);
        sendJson(exchange, 200, reply);
    }

    private void ruleFile(HttpExchange exchange, String rawName) throws Exception {
        String name = decode(rawName);
        File file = new File(new File(seed.getJSONObject("rulePackage").getString("dir")), name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            throw new ApiError(404, "NOT_FOUND", "Not found");
        }
        sendFile(exchange, file, "application/octet-stream");
    }

    private JSONObject release() throws Exception {
        JSONObject update = seed.getJSONObject("update");
        File apk = new File(System.getProperty("stub.server.dir", "target/stub-server"), "update.apk");
        if (!apk.isFile()) return null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element manifest = factory.newDocumentBuilder().parse(new File(update.getString("manifest"))).getDocumentElement();
        String versionName = manifest.getAttributeNS(ANDROID_NS, "versionName");
        return new JSONObject().put("versionName", versionName)
                .put("versionCode", Integer.parseInt(manifest.getAttributeNS(ANDROID_NS, "versionCode")))
                .put("minimumVersionCode", update.optInt("minimumVersionCode")).put("forceUpdate", update.optBoolean("forceUpdate"))
                .put("url", "/android/zebralink_" + versionName + ".apk").put("sha256", sha256(apk))
                .put("size", apk.length()).put("notes", update.optString("notes")).put("file", apk.getPath());
    }

    private void updateManifest(HttpExchange exchange) throws Exception {
        JSONObject release = release();
        if (release == null) throw new ApiError(404, "NOT_FOUND", "暂无更新");
        release.remove("file");
        sendJson(exchange, 200, release);
    }

    private void updatePackage(HttpExchange exchange, String path) throws Exception {
        JSONObject release = release();
        if (release == null || !release.getString("url").equals(decode(path))) throw new ApiError(404, "NOT_FOUND", "Not found");
        sendFile(exchange, new File(release.getString("file")), "application/vnd.android.package-archive");
    }

    private void leakTest(HttpExchange exchange, String method, String path) throws Exception {
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        Map<String, String> query = query(exchange);
        JSONObject reply;
        if ("/api/clients/dns/leak-test".equals(path)) {
            reply = new JSONObject().put("ok", true).put("id", query.getOrDefault("id", "")).put("observedIp", caller)
                    .put("observedAt", iso(now()));
        } else if ("POST".equals(method) && "/api/clients/dns/leak-test/start".equals(path)) {
            String id = token().substring(0, 16).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "0");
            synchronized (this) {
                leakTests.put(id, now());
            }
            reply = new JSONObject().put("ok", true).put("testId", id).put("domain", id + ".leak." + hostOf(exchange))
                    .put("expiresAt", iso(now() + CODE_TTL_MS));
        } else if ("/api/clients/dns/leak-test/result".equals(path)) {
            String id = query.getOrDefault("id", "");
            synchronized (this) {
                if (!leakTests.containsKey(id)) throw new ApiError(404, "LEAK_TEST_NOT_FOUND", "检测不存在");
            }
            // This server runs no DNS service, so it never sees a resolver query for the test name.
            reply = new JSONObject().put("ok", true).put("testId", id).put("status", "not_observed")
                    .put("observation", JSONObject.NULL);
        } else {
            throw new ApiError(404, "NOT_FOUND", "Not found");
        }
        sendJson(exchange, 200, reply);
    }

    // ---------------------------------------------------------------- trace and speed test

    private void trace(HttpExchange exchange, String host) throws Exception {
        String country = seed.optString("directExitCountryCode", "XX");
        Line inUse = lineInUse();
        if (inUse != null) country = inUse.countryCode;
        String protocol = exchange instanceof HttpsExchange ? ((HttpsExchange) exchange).getSSLSession().getProtocol() : "off";
        // Unlike the public trace, which reports more fields (such as colo and sni) and takes loc
        // from the caller's public address, this one writes only these lines. Here ip is the peer
        // address of the connection, which is a loopback address. loc is the country of the line
        // holding the newest open connection or, when no line holds one, the seed's
        // directExitCountryCode, which defaults to XX.
        String text = "h=" + host + "\n"
                + "ip=" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"
                + "ts=" + String.format(Locale.ROOT, "%.3f", now() / 1000.0) + "\n"
                + "visit_scheme=https\n"
                + "uag=" + headerOr(exchange.getRequestHeaders(), "User-Agent", "") + "\n"
                + "http=" + exchange.getProtocol().toLowerCase(Locale.ROOT) + "\n"
                + "loc=" + country + "\n"
                + "tls=" + protocol + "\n";
        send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws Exception {
        long bytes;
        try {
            bytes = Long.parseLong(query(exchange).getOrDefault("bytes", "0"));
        } catch (NumberFormatException invalid) {
            bytes = -1;
        }
        if (bytes < 0 || bytes > 1_000_000_000L) throw new ApiError(400, "BYTES_INVALID", "bytes out of range");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] block = new byte[64 * 1024];
        // The download runs at the downlink speed of the line in use, as it would through that line.
        Line line = lineInUse();
        double bitsPerMs = line == null ? 0 : line.downMbps * 1000.0;
        long started = System.currentTimeMillis();
        try (OutputStream output = exchange.getResponseBody()) {
            for (long left = bytes; left > 0; left -= block.length) {
                output.write(block, 0, (int) Math.min(block.length, left));
                // The public endpoint sends as fast as the network carries it; here each 64 KiB
                // block is due at a time set by downMbps of the line in use. For example, 8 Mbps
                // gives 8,000 bits per ms, so each 65,536-byte block adds about 65 ms. With no
                // line in use, or a downMbps of 0, bitsPerMs is 0 and nothing is paced.
                long due = bitsPerMs <= 0 ? 0 : started + (long) ((bytes - left + block.length) * 8 / bitsPerMs) - System.currentTimeMillis();
                if (due > 0) Thread.sleep(due);
            }
        }
    }

    private synchronized Line lineInUse() {
        // Connections the kernel already completed count even if the acceptor has not run yet.
        for (Line line : lines.values()) line.acceptPending();
        Line newest = null;
        long openedAt = Long.MIN_VALUE;
        for (Object[] connection : lineConnections) {
            if ((Long) connection[2] >= openedAt) {
                openedAt = (Long) connection[2];
                newest = (Line) connection[0];
            }
        }
        return newest;
    }

    /** A line's endpoint: a loopback TCP port that holds each connection until the client closes it. */
    private final class Line {
        final String id, name, region, countryCode, tier, protocol;
        final int pingMs, downMbps;
        ServerSocket socket;

        Line(JSONObject item) {
            id = item.optString("id");
            name = item.optString("name");
            region = item.optString("region");
            countryCode = item.optString("countryCode");
            tier = item.optString("tier");
            protocol = item.optString("protocol");
            pingMs = item.optInt("pingMs");
            downMbps = item.optInt("downMbps");
        }

        void open(InetAddress loopback) throws IOException {
            ServerSocketChannel channel = ServerSocketChannel.open();
            channel.bind(new InetSocketAddress(loopback, 0), 16);
            channel.configureBlocking(false);
            socket = channel.socket();
            Selector selector = Selector.open();
            channel.register(selector, SelectionKey.OP_ACCEPT);
            Thread acceptor = daemon("stub-line-" + id).newThread(() -> {
                while (!socket.isClosed()) {
                    try {
                        selector.select(500);
                        selector.selectedKeys().clear();
                        acceptPending();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            acceptor.start();
        }

        /** Takes every connection waiting in the accept queue, in order, and records it as it is taken. */
        void acceptPending() {
            synchronized (CloudServer.this) {
                try {
                    for (SocketChannel client; (client = socket.getChannel().accept()) != null; ) {
                        client.configureBlocking(true);
                        Object[] record = new Object[] {this, client.socket(), ++connectionSequence};
                        lineConnections.add(record);
                        daemon("stub-line-" + id + "-conn").newThread(() -> hold(record)).start();
                    }
                } catch (IOException closed) {
                    // A closed line takes no more connections.
                }
            }
        }

        private void hold(Object[] record) {
            try (Socket held = (Socket) record[1]; InputStream input = held.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (input.read(buffer) >= 0) {
                    // The stand-in endpoint only holds the connection; what arrives is dropped.
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (CloudServer.this) {
                    lineConnections.remove(record);
                }
            }
        }

        String connectUri(String email) {
            String credential = UUID.nameUUIDFromBytes((email + "|" + id).getBytes(StandardCharsets.UTF_8)).toString();
            return protocol + "://" + credential + "@127.0.0.1:" + socket.getLocalPort()
                    + "?encryption=none&security=tls&type=tcp#" + countryCode + "-" + id;
        }

        void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            dropConnections();
        }

        void dropConnections() {
            synchronized (CloudServer.this) {
                for (Iterator<Object[]> it = lineConnections.iterator(); it.hasNext(); ) {
                    Object[] connection = it.next();
                    if (connection[0] == this) {
                        try {
                            ((Socket) connection[1]).close();
                        } catch (IOException ignored) {
                        }
                        it.remove();
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- model

    private static final class Account {
        final String email, name;
        final List<String> lineIds = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        byte[] salt = new byte[16];
        byte[] passwordHash;
        String planId, aiEgressCountry = "";
        long quotaBytes, expiresAt, uploadBytes, downloadBytes;
        int deviceLimit, resetDay = 1;

        Account(String email, String name, String password) {
            this.email = email;
            this.name = name;
            setPassword(password);
        }

        void setPassword(String password) {
            new SecureRandom().nextBytes(salt);
            passwordHash = hash(password);
        }

        boolean passwordMatches(String password) {
            return MessageDigest.isEqual(passwordHash, hash(password));
        }

        private byte[] hash(String password) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(salt);
                return digest.digest(password.getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }

        String disabledReason(long now) {
            if (now >= expiresAt) return "订阅已到期，请续费后再连接";
            if (uploadBytes + downloadBytes >= quotaBytes) return "本期流量已用完，请续费或等待重置";
            return "";
        }
    }

    private static final class Device {
        final String id, key;
        final long createdAt;
        long lastSeenAt;
        String name = "Android", platform = "android";

        Device(String id, String key, long createdAt) {
            this.id = id;
            this.key = key;
            this.createdAt = createdAt;
            this.lastSeenAt = createdAt;
        }
    }

    private static final class Session {
        final String token, email, deviceKey;
        String revokedCode;

        Session(String token, String email, String deviceKey) {
            this.token = token;
            this.email = email;
            this.deviceKey = deviceKey;
        }
    }

    private static final class ApiError extends Exception {
        final int status;
        final JSONObject body;

        ApiError(int status, JSONObject body) {
            super(body.optString("error"));
            this.status = status;
            this.body = body;
        }

        ApiError(int status, String code, String message) {
            this(status, errorBody(code, message));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JSONObject errorBody(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message).put("code", code);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String requireEmail(JSONObject body) throws ApiError {
        String email = normalizeEmail(body.optString("email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "EMAIL_INVALID", "邮箱格式不正确");
        return email;
    }

    private static String deviceKey(Headers headers) {
        String id = headers.getFirst("X-ZebraLink-Device-Id");
        if (id != null && !id.trim().isEmpty()) return id.trim();
        String name = headers.getFirst("X-ZebraLink-Device-Name");
        return "unidentified:" + (name == null ? "" : name);
    }

    private static String headerOr(Headers headers, String name, String fallback) {
        String value = headers.getFirst(name);
        return value == null ? fallback : value;
    }

    private static String hostOf(HttpExchange exchange) {
        String host = headerOr(exchange.getRequestHeaders(), "Host", "").toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static String human(long bytes) {
        if (bytes >= GIB) return String.format(Locale.ROOT, "%.2f GB", bytes / (double) GIB);
        return String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception error) {
            return value;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return values;
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) >= 0; ) buffer.write(chunk, 0, read);
        }
        String text = buffer.toString(StandardCharsets.UTF_8.name()).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (Exception invalid) {
            throw new ApiError(400, "INVALID_JSON", "请求格式无效");
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        sendJson(exchange, status, errorBody(code, message));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** Serves a file whole, or from a "bytes=N-" offset with 206 so a download can resume. */
    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from >= length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
        }
    }
}
