/*
 * Sends JSON requests to the app's HTTP API, checks each reply, and keeps a versioned local
 * session: a token, a connection mode and a selected grant. Most endpoint methods call
 * requestWithFailover. It tries each base URL from candidateBaseUrls through executeRequest until
 * one answers, and when all fail it may fetch a signed bootstrap list at most once per 60 seconds
 * and retry once. Support and referral methods call executeRequest directly on the first candidate
 * only. executeRequest snapshots the session before sending and, under the object lock, rejects
 * the reply if setConnectionSelection or clearSession bumped stateVersion in the meantime.
 * encryptedConfigHeaders registers a key under a random nonce, which executeRequest later passes
 * to unwrapResponse to decrypt the reply.
 */
package com.torbeno.cloud;

import session.SessionSnapshot;
import util.MessageFormatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * The application context, kept for settings lookups and for the preference file that holds
     * the base URL list.
     */
    public final Context context;
    /**
     * Lowercase hex SHA-256 of the prefixed ANDROID_ID, or empty when no id is available;
     * buildBaseHeaders sends it only when non-empty.
     */
    public final String deviceId;
    public final String deviceName;
    /**
     * setConnectionSelection and clearSession each increment this; executeRequest compares its
     * snapshot with the current value after the network call to detect a login or selection change
     * made during the request.
     */
    public volatile long stateVersion = 0;
    /**
     * This field and the two below are written only while holding this object's lock (the two
     * setters and the adoption step in executeRequest); volatile lets unlocked readers see the
     * latest values.
     */
    public volatile String sessionToken = "";
    public volatile String connectionMode = "";
    public volatile String selectedGrantId = "";

    /**
     * Shared by all instances; runs the DisconnectTask deadlines for support, referral and
     * bootstrap connections. Each task is cancelled once its request finishes.
     */
    public static final ScheduledExecutorService timeoutScheduler = Executors.newSingleThreadScheduledExecutor(new SupportDeadlineThreadFactory());
    /**
     * Base URL of the last call that succeeded in requestWithFailover; candidateBaseUrls moves it
     * to the front, and storing a bootstrap list resets it to empty.
     */
    public static volatile String lastGoodBaseUrl = "";
    /**
     * elapsedRealtime in milliseconds of the last bootstrap attempt, or 0 if none has been made;
     * read and written only under bootstrapLock.
     */
    public static long lastBootstrapFetchTime = 0;
    public static final Object bootstrapLock = new Object();


    /**
     * Computes deviceId and deviceName once per instance. The name comes from the global device
     * name setting, or from the manufacturer and model when that setting is empty or reads
     * "android".
     */
    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hashedId;
        if (androidId != null && !androidId.trim().isEmpty()) {
            hashedId = "zebralink-android:" + androidId;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(hashedId.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder(bytes.length * 2);
                for (byte item : bytes) {
                    // Each byte is masked to 0..255 and printed as two hex digits, so the 32-byte
                    // digest gives a 64-character id.
                    builder.append(String.format("%02x", item & 0xff));
                }
                hashedId = builder.toString();
            } catch (Exception error) {
                // If SHA-256 is unavailable, the id becomes the hex String.hashCode of the
                // prefixed id plus a fixed suffix, which is much shorter than 64 characters.
                hashedId = Integer.toHexString(hashedId.hashCode()) + "android";
            }
        } else {
            // An empty deviceId makes buildBaseHeaders leave out the device-id header.
            hashedId = "";
        }
        this.deviceId = hashedId;
        String globalDeviceName = "";
        try {
            // The setting may be missing or the lookup may throw; either case leaves the label
            // empty, so the manufacturer and model branch below is used.
            globalDeviceName = Settings.Global.getString(this.context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception ignored) {
        }
        String deviceLabel = normalizeDeviceLabel(globalDeviceName);
        if (deviceLabel.isEmpty() || "android".equalsIgnoreCase(deviceLabel)) {
            String manufacturer = normalizeDeviceLabel(Build.MANUFACTURER);
            deviceLabel = manufacturer;
            String model = normalizeDeviceLabel(Build.MODEL);
            if (!model.isEmpty()) {
                // Avoids repeating the maker in the label. Manufacturer "Maker" with model "X1"
                // gives "Maker X1", but model "maker X1" is used alone because it already starts
                // with the manufacturer, compared case-insensitively.
                if (manufacturer.isEmpty() || model.toLowerCase(java.util.Locale.ROOT).startsWith(manufacturer.toLowerCase(java.util.Locale.ROOT))) {
                    deviceLabel = model;
                } else {
                    deviceLabel = normalizeDeviceLabel(manufacturer + " " + model);
                }
            }
        }
        this.deviceName = deviceLabel;
    }

    /**
     * Null gives "". Control characters become spaces, runs of whitespace collapse to one space,
     * and the result is trimmed and cut to 64 characters; for example "  a\tb\n " becomes "a b".
     */
    public static String normalizeDeviceLabel(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return normalized.substring(0, Math.min(64, normalized.length()));
    }

    /**
     * Looks in payload.app.connection when an app object exists, otherwise in payload.connection.
     * If neither has a connection but the payload has connectionScope at the top level, the
     * payload itself is used. Returns null when there is no scope object.
     */
    public static JSONObject extractConnectionScope(JSONObject payload) {
        if (payload == null) return null;
        JSONObject app = payload.optJSONObject("app");
        JSONObject source = app == null ? payload : app;
        JSONObject connection = source.optJSONObject("connection");
        if (connection == null && payload.has("connectionScope")) {
            connection = payload;
        }
        if (connection == null) return null;
        return connection.optJSONObject("connectionScope");
    }

    /**
     * Builds the 409 CONNECTION_SCOPE_UNCONFIRMED error that executeRequest throws when a reply's
     * scope disagrees with the local selection; if building the body fails, the same message is
     * returned with an empty body.
     */
    public static ApiException unconfirmedScopeError() {
        try {
            return new ApiException("当前线路选择无法确认", new JSONObject()
                    .put("status", 409)
                    .put("code", "CONNECTION_SCOPE_UNCONFIRMED")
                    .put("error", "当前线路选择无法确认"));
        } catch (Exception fallback) {
            return new ApiException("当前线路选择无法确认", new JSONObject());
        }
    }

    /**
     * Passes when there is no scope. A present scope must have version 1 and the dedicated-connect
     * capability, and every line entry must be an object. A non-connectable scope may carry no
     * connectUri on any line and no uriProfile. Unlike extractConnectionScope, a missing
     * connection always falls back to the whole payload.
     */
    public static void validateConnectionScope(JSONObject payload) throws IOException {
        JSONObject app = payload.optJSONObject("app");
        JSONObject source = app == null ? payload : app;
        JSONObject connection = source.optJSONObject("connection");
        if (connection == null) connection = payload;
        JSONObject scope = connection.optJSONObject("connectionScope");
        if (scope == null) return;
        if (scope.optInt("version") != 1
                || !"dedicated-connect-v1".equals(scope.optString("capability"))) {
            throw new IOException("专线配置版本不支持");
        }
        boolean connectable = scope.optBoolean("connectable", false);
        JSONArray lines = connection.optJSONArray("lines");
        for (int index = 0; lines != null && index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line == null) throw new IOException("线路配置无效");
            if (!connectable && !line.optString("connectUri").isEmpty()) {
                throw new IOException("拒绝状态含连接配置");
            }
            // In dedicated mode every line must be dedicated and match the selected line. With
            // selectedLineId "L1", a line {dedicated:true, id:"L1"} passes, but one that also has
            // logicalLineId "L2" fails, because logicalLineId takes precedence over id.
            if ("dedicated".equals(scope.optString("mode"))
                    && (!line.optBoolean("dedicated")
                    || !scope.optString("selectedLineId").equals(line.optString(
                    "logicalLineId", line.optString("id"))))) {
                throw new IOException("专线配置范围不匹配");
            }
        }
        if (!connectable && !connection.optString("uriProfile").isEmpty()) {
            throw new IOException("拒绝状态含连接配置");
        }
    }

    public static String referralErrorMessage(int status, String code, String remoteMsg,
                                              boolean bind) {
        // 远端 error 只有通过文本校验才能展示：拒绝 HTML、栈、URL 与疑似令牌文本。
        if (!"REFERRAL_UNAVAILABLE".equals(code)) {
            if (remoteMsg != null) {
                String trimmed = remoteMsg.trim();
                String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
                if (!trimmed.isEmpty() && trimmed.length() <= 200
                        && trimmed.indexOf('\n') < 0 && trimmed.indexOf('\r') < 0
                        && trimmed.indexOf('<') < 0 && trimmed.indexOf('>') < 0
                        && !trimmed.contains("http://") && !trimmed.contains("https://")
                        && !trimmed.contains("Exception") && !trimmed.contains("Error:")
                        && !trimmed.contains("\tat ") && !trimmed.equalsIgnoreCase("Unauthorized")
                        && !lower.contains("bearer ") && !lower.contains("sessiontoken")) {
                    return trimmed;
                }
            }
        } else {
            if (!bind) return "邀请服务暂不可用，请稍后重试";
            return "当前服务暂未开放邀请码补填";
        }
        // Reached when the code is not REFERRAL_UNAVAILABLE and the remote text is missing or
        // rejected. For example, bind with status 500 and remote text "<b>x</b>" fails the filter
        // and gets the bind-outcome-unconfirmed message.
        if (status == 401) return "登录已失效，请重新登录";
        if (status == 429) return "请求过于频繁，请稍后再试";
        if (status >= 500) {
            if (bind) return "绑定结果暂未确认，请刷新邀请页查看后再试";
            return "邀请数据暂不可用，请稍后重试";
        }
        if (status != 404) {
            if (bind) return "邀请码绑定失败，请稍后重试";
            return "邀请数据加载失败，请稍后重试";
        }
        // A 404 with any other code ends with the same two messages that REFERRAL_UNAVAILABLE
        // gets.
        if (!bind) return "邀请服务暂不可用，请稍后重试";
        return "当前服务暂未开放邀请码补填";
    }

    /**
     * Returns null when the reply's scope agrees with the local selection, otherwise a short
     * reason. selectionSupported must be the Boolean true, not the string "true". mode must be
     * non-null, because it is dereferenced.
     */
    public static String selectionMismatchReason(JSONObject scope, String mode,
                                                 String selectedGrant,
                                                 boolean selectedRequiredForConnect) {
        if (scope == null) return "missing";
        if (!Boolean.TRUE.equals(scope.opt("selectionSupported"))) return "unsupported";
        if (!mode.equals(scope.optString("mode"))) return "mode";
        String observed = scope.optString("selectedGrantId", "");
        if ("standard".equals(mode)) {
            if (!observed.isEmpty()) return "grant";
        } else if (!(!selectedGrant.isEmpty() && selectedGrant.equals(observed))
                && !(!selectedRequiredForConnect
                && observed.isEmpty()
                && "grant_not_found".equals(scope.optString("reason"))
                && !Boolean.TRUE.equals(scope.opt("connectable")))) {
            return "grant";
        }
        return null;
    }

    /**
     * Paths are matched exactly, except that anything under the orders prefix counts, so the
     * getOrder paths do too. executeRequest sends standard mode for these paths and rejects any
     * dedicated content in their replies.
     */
    public static boolean isPublicEndpoint(String path) {
        return path != null && ("/api/app/login-or-register".equals(path)
                || "/api/app/register".equals(path)
                || "/api/app/password-reset/confirm".equals(path)
                || "/api/app/me".equals(path)
                || "/api/app/usage".equals(path)
                || "/api/app/config".equals(path)
                || "/api/app/ai-egress".equals(path)
                || "/api/app/orders".equals(path)
                || path.startsWith("/api/app/orders/"));
    }

    /**
     * Unlike extractConnectionScope, a missing connection falls back to the app object when one
     * exists, not to the top level. Returns true as soon as any line has dedicated set to true.
     */
    public static boolean hasDedicatedLine(JSONObject payload) {
        JSONObject app = payload.optJSONObject("app");
        JSONObject source = app == null ? payload : app;
        JSONObject connection = source.optJSONObject("connection");
        if (connection == null) connection = source;
        JSONArray lines = connection.optJSONArray("lines");
        for (int index = 0; lines != null && index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line != null && line.optBoolean("dedicated", false)) return true;
        }
        return false;
    }

    /**
     * Locking makes the four fields a consistent set; executeRequest takes this snapshot before
     * any network work.
     */
    public final synchronized SessionSnapshot snapshotState() {
        return new SessionSnapshot(stateVersion, sessionToken, connectionMode, selectedGrantId);
    }

    /**
     * Every check runs before any field is written, so a rejected call leaves the session
     * unchanged. Standard mode requires an empty grant, dedicated mode requires 1 to 80 characters
     * from [A-Za-z0-9_-], and null counts as an empty grant. The version bump makes requests
     * already in flight fail with STALE_SESSION.
     */
    public final synchronized void setConnectionSelection(
            String token, String mode, String grantId) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("请先登录");
        }
        String safeGrant = grantId == null ? "" : grantId;
        if ("standard".equals(mode)) {
            if (!safeGrant.isEmpty()) throw new IllegalArgumentException("线路选择无效");
        } else if ("dedicated".equals(mode)) {
            if (!safeGrant.matches("[A-Za-z0-9_-]{1,80}")) {
                throw new IllegalArgumentException("线路选择无效");
            }
        } else {
            throw new IllegalArgumentException("线路选择无效");
        }
        sessionToken = token;
        connectionMode = mode;
        selectedGrantId = safeGrant;
        stateVersion++;
    }

    public final JSONObject loginOrRegister(String email, String password, String emailCode,
                                            String trialOfferToken, String deviceLimitRetryToken,
                                            String referralCode)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Clearing first bumps stateVersion, so replies to requests started under the previous
        // session are rejected as stale.
        clearSession();
        JSONObject body = new JSONObject();
        body.put("email", email);
        if (password != null && !password.isEmpty()) body.put("password", password);
        if (emailCode != null && !emailCode.isEmpty()) {
            body.put("code", emailCode);
            // The invite code is sent only together with an email code. referralCode and
            // deviceLimitRetryToken are dereferenced without null checks, so callers pass "" for
            // none.
            if (!referralCode.isEmpty()) {
                body.put("inviteCode", SessionTokenStore.validateInviteCode(referralCode));
            }
        }
        if (trialOfferToken != null && !trialOfferToken.isEmpty()) {
            body.put("trialOfferToken", trialOfferToken);
        }
        if (!deviceLimitRetryToken.isEmpty()) {
            body.put("deviceLimitRetryToken", deviceLimitRetryToken);
        }
        // requestWithFailover adds an Idempotency-Key for this path, so this POST may be tried on
        // other hosts and replayed after a lost response.
        return requestWithFailover("POST", "/api/app/login-or-register", body, null, encryptedConfigHeaders(), true);
    }

    public final JSONObject register(String email, String password, String emailCode, String trialOfferToken,
                                     String referralCode) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        clearSession();
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        // The invite code is checked by SessionTokenStore.validateInviteCode before the request is
        // built.
        if (!referralCode.isEmpty()) {
            body.put("inviteCode", SessionTokenStore.validateInviteCode(referralCode));
        }
        body.put("code", emailCode);
        if (trialOfferToken != null && !trialOfferToken.isEmpty()) {
            body.put("trialOfferToken", trialOfferToken);
        }
        return requestWithFailover("POST", "/api/app/register", body, null, encryptedConfigHeaders(), true);
    }

    public final JSONObject requestPasswordReset(String email)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        JSONObject body = new JSONObject();
        body.put("email", email);
        // requestWithFailover adds no Idempotency-Key for this path, so the POST stays on the
        // first host that fails and skips the bootstrap retry.
        return requestWithFailover("POST", "/api/app/password-reset/request", body, null,
            encryptedConfigHeaders(), true);
    }

    public final JSONObject requestRegisterCode(String email)
        throws UnsupportedEncodingException, JSONException {
        JSONObject body = new JSONObject();
        body.put("email", email);
        // Sent with base headers only: no config nonce is registered, so executeRequest does not
        // unwrap the reply.
        return requestWithFailover("POST", "/api/app/register-code/request", body, null,
            buildBaseHeaders(), true);
    }

    public final JSONObject confirmPasswordReset(String email, String code, String newPassword)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        // 重置密码前清空本地会话的 sessionToken/mode/grant。
        clearSession();
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("code", code);
        body.put("newPassword", newPassword);
        // This path is public, so the request sends standard mode and a reply carrying a dedicated
        // scope, access or line is rejected.
        return requestWithFailover("POST", "/api/app/password-reset/confirm", body, null,
            encryptedConfigHeaders(), true);
    }
    public final JSONObject getCatalog() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Sent without a session token, so no Authorization header is set.
        return requestWithFailover("GET", "/api/app/catalog", null, null, encryptedConfigHeaders(), true);
    }

    public final JSONObject getOrder(String token, String orderId)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The orders prefix makes this path public in isPublicEndpoint, and the orderId is
        // appended unchanged.
        return requestWithFailover("GET", "/api/app/orders/".concat(orderId), null, token, encryptedConfigHeaders(), true);
    }

    public final JSONObject createOrder(String token, JSONObject orderData)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A round trip through the JSON text gives a separate object, so the alias filling and the
        // source field never touch the caller's orderData.
        JSONObject copy = new JSONObject(orderData.toString());
        // Fill the camelCase keys from their snake_case aliases when missing.
        if (!copy.has("planId") && copy.has("plan_id")) {
            copy.put("planId", copy.optString("plan_id", ""));
        }
        if (!copy.has("billingCycle") && copy.has("billing_cycle")) {
            copy.put("billingCycle", copy.optString("billing_cycle", ""));
        }
        copy.put("source", "self_app_android");
        HashMap<String, String> headers = encryptedConfigHeaders();
        // A fresh key on each call: a replay inside one requestWithFailover call reuses it, while
        // calling createOrder again produces a new key.
        headers.put("Idempotency-Key", "android-" + java.util.UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        return requestWithFailover("POST", "/api/app/orders", copy, token, headers, true);
    }

    /** 客户端应用 AI 出口预检。 */
    public final JSONObject requestAiEgress(String token, String countryCode)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject body = new JSONObject();
        // Null gives ""; otherwise the code is trimmed and upper-cased with Locale.ROOT, so " us "
        // becomes "US".
        body.put("countryCode", countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT));
        HashMap<String, String> headers = encryptedConfigHeaders();
        headers.put("Idempotency-Key", "android-ai-" + java.util.UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        return requestWithFailover("POST", "/api/app/ai-egress", body, token, headers, true);
    }

    /**
     * Maps a support command to one HTTP call, which goes only to the first candidate base URL: no
     * failover, no bootstrap, and lastGoodBaseUrl stays unchanged. Invalid input is rejected
     * locally with SUPPORT_INVALID_MESSAGE and status 400 before anything is sent.
     */
    public final JSONObject sendSupportCommand(JSONObject payload, String command, String token)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (token == null || token.isEmpty()) {
            throw new ApiException("请先登录", new JSONObject().put("code", "LOCAL_SESSION_REQUIRED").put("status", 0));
        }
        String conversationId = payload.optString("conversationId", "");
        // A new conversation may be started by a send or a list without an id.
        if ((!conversationId.isEmpty() || !command.equals("support_send") && !command.equals("support_list"))
                && !conversationId.matches("[a-zA-Z0-9-]{1,80}")) {
            throw new ApiException("会话编号无效", new JSONObject()
                    .put("code", "SUPPORT_INVALID_MESSAGE").put("status", 400));
        }
        String path;
        String method;
        JSONObject body;
        if (command.equals("support_get")) {
            path = "/api/portal/support/conversations/".concat(conversationId);
            method = "GET";
            body = null;
        } else if (command.equals("support_close")) {
            path = MessageFormatter.join("/api/portal/support/conversations/", conversationId, "/close");
            body = new JSONObject();
            method = "POST";
        } else if (command.equals("support_send")) {
            String text = payload.optString("body", "").trim();
            String clientMessageId = payload.optString("clientMessageId", "");
            // The text must be 1 to 2000 characters after trimming, and clientMessageId must be 16
            // to 80 characters from [a-zA-Z0-9_-].
            if (text == null || text.trim().isEmpty() || text.trim().length() > 2000 || clientMessageId == null
                    || !clientMessageId.matches("[a-zA-Z0-9_-]{16,80}")) {
                throw new ApiException("消息无效", new JSONObject()
                        .put("code", "SUPPORT_INVALID_MESSAGE").put("status", 400));
            }
            body = new JSONObject().put("body", text).put("clientMessageId", clientMessageId);
            if (!conversationId.isEmpty()) {
                body.put("conversationId", conversationId);
            }
            path = "/api/portal/support/messages";
            method = "POST";
        } else if (command.equals("support_list")) {
            path = "/api/portal/support/conversations";
            method = "GET";
            body = null;
        } else {
            throw new IOException("命令无效");
        }
        // An unknown command throws IOException earlier, so this point is reached only for the
        // four known commands.
        return executeRequest(candidateBaseUrls()[0], method, path, body, token, encryptedConfigHeaders());
    }

    public final JSONObject getReferral(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, org.json.JSONException {
        if (token == null || token.isEmpty()) {
            throw new ApiException("请先登录", new org.json.JSONObject().put("code", "LOCAL_SESSION_REQUIRED").put("status", 0));
        }
        // Only the first candidate is used; executeRequest turns any error status into a sanitized
        // ApiException.
        String baseUrl = candidateBaseUrls()[0];
        return executeRequest(baseUrl, "GET", "/api/app/referral", null, token, encryptedConfigHeaders());
    }

    public final JSONObject bindReferral(String token, String code) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, org.json.JSONException {
        if (token.isEmpty()) {
            throw new ApiException("请先登录", new org.json.JSONObject().put("code", "LOCAL_SESSION_REQUIRED").put("status", 0));
        }
        String safeCode;
        try {
            // A malformed code never reaches the server: it becomes a local 400
            // REFERRAL_CODE_INVALID with retrySameCodeSafe false.
            safeCode = SessionTokenStore.validateInviteCode(code);
        } catch (IllegalArgumentException invalidCode) {
            throw new ApiException("邀请码格式不正确", new org.json.JSONObject()
                    .put("code", "REFERRAL_CODE_INVALID")
                    .put("status", 400)
                    .put("retrySameCodeSafe", false));
        }
        org.json.JSONObject body = new org.json.JSONObject().put("inviteCode", safeCode);
        String baseUrl = candidateBaseUrls()[0];
        return executeRequest(baseUrl, "POST", "/api/app/referral/bind", body, token, encryptedConfigHeaders());
    }

    public final void reportProbe(JSONArray samples, JSONArray throughput) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject body = new JSONObject();
        body.put("samples", samples);
        // The throughput key is left out when the array is null or empty; the response is
        // discarded.
        if (throughput != null && throughput.length() > 0) body.put("throughput", throughput);
        requestWithFailover("POST", "/api/app/probe-report", body, null, encryptedConfigHeaders(), true);
    }

    public final JSONObject createInstallation() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // An empty POST body without a token and without an Idempotency-Key, so it stays on the
        // first host that fails.
        return requestWithFailover("POST", "/api/app/installations", new JSONObject(), null, encryptedConfigHeaders(), true);
    }

    public final JSONObject deleteDevice(String token, String id)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // The id is trimmed and form-URL-encoded as UTF-8; a null id gives an empty final path
        // segment.
        return requestWithFailover("DELETE",
            "/api/app/devices/" + URLEncoder.encode(id == null ? "" : id.trim(), "UTF-8"),
            null, token, encryptedConfigHeaders(), true);
    }

    /** The account: the response's app object, else the whole response. */
    public final JSONObject me(String token)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        JSONObject json = requestWithFailover("GET", "/api/app/me", null, token, encryptedConfigHeaders(), true);
        JSONObject app = json.optJSONObject("app");
        return app == null ? json : app;
    }

    /** The connection config: the response's connection object, else the whole response. */
    public final JSONObject config(String token)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        JSONObject json = requestWithFailover("GET", "/api/app/config", null, token, encryptedConfigHeaders(), true);
        JSONObject connection = json.optJSONObject("connection");
        return connection == null ? json : connection;
    }

    public final JSONObject appUsage(String token)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        return requestWithFailover("GET", "/api/app/usage", null, token, encryptedConfigHeaders(), true);
    }

    public final JSONObject appDevices(String token)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        return requestWithFailover("GET", "/api/app/devices", null, token, encryptedConfigHeaders(), true);
    }

    /** Releases this device's slot on the server. The response is ignored. */
    public final void appLogout(String token)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        requestWithFailover("POST", "/api/app/logout", new JSONObject(), token, encryptedConfigHeaders(), true);
    }

    /**
     * Bumps stateVersion even when the fields are already empty, so every executeRequest started
     * before this call ends with STALE_SESSION.
     */
    public final synchronized void clearSession() {
        sessionToken = "";
        connectionMode = "";
        selectedGrantId = "";
        stateVersion++;
    }
    public final synchronized long getStateVersion() { return stateVersion; }


    /**
     * Order: the stored list (each entry normalized, invalid ones dropped), then the built-in
     * ENDPOINTS, with duplicates keeping their first position. lastGoodBaseUrl moves to the front
     * only if it is in the set. Stored [B, A], built-in [A, C] and last good C give [C, B, A].
     */
    public final String[] candidateBaseUrls() {
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        try {
            String stored = context
                    .getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE)
                    .getString(AppConfig.PREF_API_BASE_URLS, "");
            if (stored != null && !stored.isEmpty()) {
                JSONArray array = new JSONArray(stored);
                for (int index = 0; index < array.length(); index++) {
                    String candidate = SessionTokenStore.normalizeBaseUrl(
                            array.optString(index, ""));
                    if (candidate != null) {
                        values.add(candidate);
                    }
                }
            }
        } catch (Throwable ignored) {
            // A corrupt stored list cannot prevent the compiled fallback list.
        }
        Collections.addAll(values, SessionTokenStore.ENDPOINTS);
        // 上次成功的网关排在首位。
        if (values.remove(lastGoodBaseUrl)) {
            LinkedHashSet<String> reordered = new LinkedHashSet<String>();
            reordered.add(lastGoodBaseUrl);
            reordered.addAll(values);
            values = reordered;
        }
        return values.toArray(new String[0]);
    }

    /**
     * The new list replaces the stored one. The write uses apply, which returns before the value
     * reaches disk.
     */
    public final void storeApiBaseUrls(JSONArray urls) {
        if (urls == null || context == null) {
            return;
        }
        // 逐个规范化远端 URL 并丢弃非法项；结果为空时保留已缓存的列表。
        JSONArray safeUrls = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            String normalized = SessionTokenStore.normalizeBaseUrl(urls.optString(i, ""));
            if (normalized != null) {
                safeUrls.put(normalized);
            }
        }
        if (safeUrls.length() == 0) {
            return;
        }
        context
                .getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE)
                .edit()
                .putString(AppConfig.PREF_API_BASE_URLS, safeUrls.toString())
                .apply();
    }

    public final HashMap<String, String> buildBaseHeaders() throws UnsupportedEncodingException {
        // Form encoding of the device name turns spaces into '+'. UnsupportedEncodingException
        // cannot happen for UTF-8 but is still declared.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-VPN01-Platform", "android");
        headers.put("X-ZebraLink-Capabilities", "dedicated-connect-v1, connection-scope-select-v1");
        headers.put("X-VPN01-App-Token", "APP_TOKEN_PLACEHOLDER");
        headers.put("X-VPN01-App-Version", "0.4.26");
        if (!deviceId.isEmpty()) {
            headers.put("X-ZebraLink-Device-Id", deviceId);
        }
        if (!deviceName.isEmpty()) {
            headers.put("X-ZebraLink-Device-Name", URLEncoder.encode(deviceName, "UTF-8"));
        }
        return headers;
    }

    /**
     * Key order: once androidKeyStoreRsaUnavailable is set, always a software key. Otherwise try
     * the cached label, then on API 35+ the OAEP-256 label, then the OAEP-1 label. Earlier
     * failures are chained as suppressed exceptions.
     */
    public final HashMap<String, String> encryptedConfigHeaders() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        HashMap<String, String> headers = buildBaseHeaders();
        NamedKeyPair kp;
        // The flag is static, so once it is set every later call in the process uses a software
        // key without trying the keystore again.
        if (AppConfigEnvelopeCrypto.androidKeyStoreRsaUnavailable) {
            kp = AppConfigEnvelopeCrypto.softwareRequestKey(null);
        } else {
            kp = null;
            Exception lastError = null;

            String cached = AppConfigEnvelopeCrypto.preferredKeyStoreCapability;
            if (cached != null) {
                try {
                    KeyPair pair = AppConfigEnvelopeCrypto.getOrCreateKeyPair(cached);
                    kp = new NamedKeyPair(cached, pair);
                } catch (Exception e) {
                    // Clearing the cached label makes the later steps, and later calls, probe the
                    // keystore again.
                    AppConfigEnvelopeCrypto.preferredKeyStoreCapability = null;
                    lastError = e;
                }
            }

            // The OAEP-256 label is skipped when it was the cached label that just failed, so the
            // same failing label is not tried twice.
            if (kp == null && android.os.Build.VERSION.SDK_INT >= 35
                    && !AppConfigEnvelopeCrypto.CAPABILITY_SHA256.equals(cached)) {
                try {
                    KeyPair pair = AppConfigEnvelopeCrypto.getOrCreateKeyPair(AppConfigEnvelopeCrypto.CAPABILITY_SHA256);
                    AppConfigEnvelopeCrypto.preferredKeyStoreCapability = AppConfigEnvelopeCrypto.CAPABILITY_SHA256;
                    kp = new NamedKeyPair(AppConfigEnvelopeCrypto.CAPABILITY_SHA256, pair);
                } catch (Exception e) {
                    if (lastError != null) e.addSuppressed(lastError);
                    lastError = e;
                }
            }

            if (kp == null && !AppConfigEnvelopeCrypto.CAPABILITY_SHA1.equals(cached)) {
                try {
                    KeyPair pair = AppConfigEnvelopeCrypto.getOrCreateKeyPair(AppConfigEnvelopeCrypto.CAPABILITY_SHA1);
                    AppConfigEnvelopeCrypto.preferredKeyStoreCapability = AppConfigEnvelopeCrypto.CAPABILITY_SHA1;
                    kp = new NamedKeyPair(AppConfigEnvelopeCrypto.CAPABILITY_SHA1, pair);
                } catch (Exception e) {
                    if (lastError != null) e.addSuppressed(lastError);
                    lastError = e;
                }
            }

            if (kp == null) {
                // Reached only when every keystore attempt failed; the software key receives the
                // last error with the earlier ones attached as suppressed.
                AppConfigEnvelopeCrypto.androidKeyStoreRsaUnavailable = true;
                kp = AppConfigEnvelopeCrypto.softwareRequestKey(lastError);
            }
        }

        // 16 random bytes encode to 22 URL-safe Base64 characters without padding.
        byte[] nonceBytes = new byte[16];
        AppConfigEnvelopeCrypto.RANDOM.nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // When the map is full it is emptied completely, not just its oldest entry, before the new
        // nonce is added.
        if (AppConfigEnvelopeCrypto.PENDING_REQUEST_KEYS.size() >= AppConfigEnvelopeCrypto.MAX_PENDING_REQUEST_KEYS) {
            AppConfigEnvelopeCrypto.PENDING_REQUEST_KEYS.clear();
        }
        // executeRequest reads the nonce back from these headers and passes it to unwrapResponse,
        // which looks up this key pair.
        AppConfigEnvelopeCrypto.PENDING_REQUEST_KEYS.put(nonce, kp);
        headers.put("X-ZebraLink-Config-Crypto", kp.label);
        headers.put("X-ZebraLink-Config-Public-Key", Base64.encodeToString(kp.keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
        headers.put("X-ZebraLink-Config-Nonce", nonce);
        return headers;
    }

    /**
     * Sends one request to one base URL and returns the parsed, decrypted and validated JSON.
     * Transport failures and gateway statuses surface as IOException, which lets
     * requestWithFailover try another host. Server refusals, scope mismatches and stale sessions
     * surface as ApiException, which ends failover.
     */
    public final JSONObject executeRequest(String endpoint, String method, String path, JSONObject body, String sessionToken, Map<String, String> headers) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long snapshotVersion;
        String snapshotToken;
        String snapshotMode;
        String snapshotGrantId;
        {
            // The snapshot is taken before any network work; the locked block near the end
            // compares its version with the current one.
            SessionSnapshot snapshot = snapshotState();
            snapshotVersion = snapshot.version;
            snapshotToken = snapshot.sessionToken;
            snapshotMode = snapshot.connectionMode;
            snapshotGrantId = snapshot.selectedGrantId;
        }

        HttpURLConnection connection = null;
        java.util.concurrent.Future<?> timeoutTask = null;
        try {
            long startTimeMs = System.currentTimeMillis();
            Log.i("DaguoApi", method + " " + path + " start via " + endpoint);
            boolean isReferral = "/api/app/referral".equals(path);
            boolean isReferralBind = "/api/app/referral/bind".equals(path);
            boolean invitationRequest = isReferral || isReferralBind;
            URL url = new URL(SessionTokenStore.resolveUrl(endpoint, path));
            // NO_PROXY makes the connection ignore any system proxy setting.
            connection = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            // Support and referral requests get a hard deadline.
            if (path.startsWith("/api/portal/support/") || invitationRequest) {
                // A 25-second hard deadline for support and referral calls, on top of the socket
                // timeouts below; it is cancelled on both the success path and in finally.
                timeoutTask = timeoutScheduler.schedule(new DisconnectTask(2, connection), 25, TimeUnit.SECONDS);
            }
            connection.setConnectTimeout(3500);
            // Read timeout is 30 seconds for paths containing guest/start, login-or-register or
            // register (this includes register-code/request), and 12 seconds otherwise.
            connection.setReadTimeout(path.contains("/guest/start") || path.contains("/login-or-register") || path.contains("/register") ? 30000 : 12000);
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // The TLS socket factory is wrapped and given the same read timeout value.
                SSLSocketFactory timeoutSocketFactory = new TlsTimeoutSocketFactory(httpsConnection.getSSLSocketFactory(), connection.getReadTimeout());
                httpsConnection.setSSLSocketFactory(timeoutSocketFactory);
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            // Caller headers are applied after Accept and User-Agent, so they can replace them;
            // entries with a null key or value are skipped.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Set after the caller headers, so the token argument wins over any Authorization
            // header in the map.
            if (sessionToken != null && !sessionToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            connection.setRequestProperty("X-ZebraLink-Capabilities",
                    "dedicated-connect-v1, connection-scope-select-v1");
            // Public paths always send standard mode. Other paths send the mode header only when
            // the caller's token equals the snapshot token and the snapshot mode is standard, so a
            // dedicated selection sends no mode header.
            if (isPublicEndpoint(path)) {
                connection.setRequestProperty("X-ZebraLink-Connection-Mode", "standard");
            } else if (sessionToken != null && !sessionToken.isEmpty()
                    && sessionToken.equals(snapshotToken)
                    && "standard".equals(snapshotMode)) {
                connection.setRequestProperty("X-ZebraLink-Connection-Mode", snapshotMode);
            }
            java.io.OutputStream stream;
            if (body != null) {
                byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Content-Length is the UTF-8 byte count, which differs from the character count
                // for non-ASCII text.
                connection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                stream = connection.getOutputStream();
                try {
                    stream.write(bodyBytes);
                stream.close();
                } catch (Throwable e) {
                    if (stream != null) {
                        try { stream.close(); } catch (Throwable ex) { e.addSuppressed(ex); }
                    }
                    throw e;
                }
            }
            final boolean methodAllowsReplay =
                    "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException responseError) {
                // GET and HEAD failures stay plain IOExceptions, which permit failover. Other
                // methods are wrapped in CloudIoException because the body may already have
                // reached the server, and requestWithFailover replays those only with an
                // Idempotency-Key.
                if (methodAllowsReplay) {
                    throw responseError;
                }
                throw new CloudIoException(method + " " + path
                        + " sent, no response: " + responseError.getMessage(), responseError);
            }
            StringBuilder response = new StringBuilder();
            InputStream responseStream;
            if (status >= 400) {
                // Error statuses read the error stream, which may be null; the body then stays
                // empty.
                responseStream = connection.getErrorStream();
            } else {
                responseStream = connection.getInputStream();
            }
            if (responseStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;
                // readLine drops line breaks, so the body is joined without newlines before JSON
                // parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            // Referral errors are rebuilt from a sanitized subset of the response.
            if (invitationRequest && status >= 400) {
                JSONObject errorBody;
                try {
                    errorBody = new JSONObject(
                            response.length() == 0 ? "{}" : response.toString());
                } catch (Exception parseError) {
                    errorBody = new JSONObject();
                }
                JSONObject referralError = new JSONObject().put("status", status);
                String code = errorBody.optString("code", "").trim();
                // A server code is kept only if it has 1 to 80 characters from [A-Za-z0-9_.-].
                // Otherwise 401 and 404 become REFERRAL_UNAVAILABLE, a bind 5xx becomes
                // REFERRAL_BIND_OUTCOME_UNKNOWN, and anything else gets no code.
                if (code.matches("[A-Za-z0-9_.-]{1,80}")) {
                    referralError.put("code", code);
                } else if (status == 404 || status == 401) {
                    code = "REFERRAL_UNAVAILABLE";
                    referralError.put("code", code);
                } else if (isReferralBind && status >= 500) {
                    code = "REFERRAL_BIND_OUTCOME_UNKNOWN";
                    referralError.put("code", code);
                } else {
                    code = "";
                }
                Object safeRetry = errorBody.opt("retrySameCodeSafe");
                // retrySameCodeSafe is copied only when the body holds a real boolean; a bind 5xx
                // without one defaults to true.
                if (safeRetry instanceof Boolean) {
                    referralError.put("retrySameCodeSafe", errorBody.getBoolean("retrySameCodeSafe"));
                } else if (isReferralBind && status >= 500) {
                    referralError.put("retrySameCodeSafe", true);
                }
                Object retryAfter = errorBody.opt("retryAfter");
                // A finite, non-negative number in the body wins. Otherwise a Retry-After header
                // of 1 to 6 digits is used, so "120" gives 120 while a non-numeric header value is
                // ignored.
                if (retryAfter instanceof Number
                        && Double.isFinite(((Number) retryAfter).doubleValue())
                        && ((Number) retryAfter).doubleValue() >= 0) {
                    referralError.put("retryAfter", retryAfter);
                } else {
                    String retryAfterHeader = connection.getHeaderField("Retry-After");
                    if (retryAfterHeader != null && retryAfterHeader.trim().matches("\\d{1,6}")) {
                        referralError.put("retryAfter", Integer.parseInt(retryAfterHeader.trim()));
                    }
                }
                Object remoteError = errorBody.opt("error");
                // The remote error text is considered only when it is a JSON string; numbers or
                // objects fall back to the status-based messages.
                String remoteMsg = remoteError instanceof String
                        ? errorBody.optString("error", null)
                        : null;
                String userMessage = referralErrorMessage(status, code, remoteMsg,
                        isReferralBind);
                referralError.put("error", userMessage);
                Log.i("DaguoApi", method + " " + path + " status=" + status + " durationMs="
                        + (System.currentTimeMillis() - startTimeMs) + " via " + endpoint);
                throw new ApiException(userMessage, referralError);
            }

            // Gateway errors are reported as IOException so another host may be tried.
            if (!invitationRequest && !path.startsWith("/api/portal/support/")
                    && (status == 502 || status == 503 || status == 504
                    || (status >= 520 && status <= 526))) {
                throw new IOException("Gateway unavailable: " + status);
            }
            JSONObject json;
            try {
                json = new JSONObject(response.toString());
            } catch (Exception error) {
                // An unparseable referral reply becomes a synthetic 502: a bind is reported as
                // outcome unknown and safe to retry with the same code, and a load is reported as
                // unavailable.
                if (invitationRequest) {
                    String message = referralErrorMessage(502,
                            isReferralBind
                                    ? "REFERRAL_BIND_OUTCOME_UNKNOWN"
                                    : "REFERRAL_UNAVAILABLE",
                            null, isReferralBind);
                    JSONObject failure = new JSONObject().put("status", 502)
                            .put("error", message);
                    if (isReferralBind) {
                        failure.put("code", "REFERRAL_BIND_OUTCOME_UNKNOWN")
                                .put("retrySameCodeSafe", true);
                    } else {
                        failure.put("code", "REFERRAL_UNAVAILABLE");
                    }
                    throw new ApiException(message, failure);
                }
                // A non-JSON error status is final (ApiException), while a non-JSON 2xx is an
                // IOException and so lets the next host be tried.
                if (status < 200 || status >= 300) {
                    throw new ApiException("Request failed: " + status, new JSONObject().put("status", status));
                }
                throw new IOException("Non-JSON control response", error);
            }
            long elapsedMs = System.currentTimeMillis() - startTimeMs;
            Log.i("DaguoApi", method + " " + path + " status=" + status + " durationMs=" + elapsedMs + " via " + endpoint);
            // Support errors carry the server's JSON with the status added, and the server's error
            // text as the message when present.
            if (path.startsWith("/api/portal/support/") && status >= 400) {
                json.put("status", status);
                throw new ApiException(json.optString("error", "客服请求失败"), json);
            }
            if (status == 502 || status == 503 || status == 504 || (status >= 520 && status <= 526)) {
                throw new IOException("HTTP " + status + " from " + endpoint + ": " + json);
            }
            // Any other error status ends the call as ApiException; requestWithFailover catches
            // only IOExceptions inside its loop, so this stops failover.
            if (status >= 400) {
                json.put("status", status);
                throw new ApiException(json.optString("error", "Request failed: " + status), json);
            }

            String configNonce = null;
            if (headers != null) {
                // The lookup is case-sensitive, so the nonce must be stored under exactly this
                // key, as encryptedConfigHeaders does.
                configNonce = headers.get("X-ZebraLink-Config-Nonce");
            }

            // Only requests that sent a config nonce have their config decrypted.
            if (configNonce != null && !configNonce.isEmpty()) {
                // The scope checks below run on the decrypted JSON.
                json = AppConfigEnvelopeCrypto.unwrapResponse(json, configNonce);
            }
            try {
                validateConnectionScope(json);
            } catch (IOException scopeError) {
                // Format errors in the scope become 409 CONNECTION_SCOPE_UNCONFIRMED, with the
                // validation message and no error field in the body.
                throw new ApiException(scopeError.getMessage(), new JSONObject()
                        .put("status", 409).put("code", "CONNECTION_SCOPE_UNCONFIRMED"));
            }
            // Applies only when a mode is selected and the caller used the snapshot token. /me and
            // /config must then return a scope. Other paths without one pass. Public paths are held to
            // standard, the mode they send.
            if (!snapshotMode.isEmpty()
                    && sessionToken != null && !sessionToken.isEmpty()
                    && sessionToken.equals(snapshotToken)) {
                // With snapshot mode dedicated and grant g1, a public path such as usage is
                // checked against standard, so a reply scope in dedicated mode yields "mode" and
                // the call fails.
                JSONObject requestScope = extractConnectionScope(json);
                String requestMismatch = requestScope == null
                        ? ("/api/app/me".equals(path) || "/api/app/config".equals(path)
                        ? "authorization_missing" : null)
                        : selectionMismatchReason(requestScope,
                        isPublicEndpoint(path) ? "standard" : snapshotMode, snapshotGrantId, false);
                if (requestMismatch != null) throw unconfirmedScopeError();
            }
            // Public endpoints must not return a dedicated scope, access or line.
            if (isPublicEndpoint(path)) {
                JSONObject restApp = json.optJSONObject("app");
                JSONObject entitlement = restApp == null ? json : restApp;
                JSONObject access = entitlement.optJSONObject("access");
                JSONObject resolvedScope = extractConnectionScope(json);
                if ((resolvedScope != null
                        && (!"standard".equals(resolvedScope.optString("mode"))
                        || !resolvedScope.optString("selectedGrantId", "").isEmpty()))
                        || (access != null && "dedicated".equals(
                        access.optString("scope", "")))
                        || hasDedicatedLine(json)) {
                    throw unconfirmedScopeError();
                }
            }

            // Checking under the lock stops setConnectionSelection or clearSession from running
            // between the version check and the adoption step.
            synchronized (this) {
                if (snapshotVersion != stateVersion) {
                    throw new ApiException("专线选择或登录已变更，请重试",
                            new JSONObject().put("status", 409).put("code", "STALE_SESSION"));
                }
                // The reply's sessionToken is preferred; otherwise the caller's token, or "" when
                // that is null.
                String nextSessionToken = json.optString("sessionToken", sessionToken == null ? "" : sessionToken);
                JSONObject responseScope = extractConnectionScope(json);
                // Adopts standard mode only when neither the snapshot nor the current state has a
                // mode, the reply's scope is standard with selectionSupported true, and a token is
                // known. This write does not bump stateVersion.
                if (snapshotMode.isEmpty() && connectionMode.isEmpty()
                        && responseScope != null
                        && "standard".equals(responseScope.optString("mode"))
                        && Boolean.TRUE.equals(responseScope.opt("selectionSupported"))
                        && !nextSessionToken.isEmpty()) {
                    this.sessionToken = nextSessionToken;
                    connectionMode = "standard";
                    selectedGrantId = "";
                }
            }
            JSONObject endpoints = json.optJSONObject("endpoints");
            // A reply listing base URLs updates the stored list that later candidateBaseUrls calls
            // read.
            if (endpoints != null) storeApiBaseUrls(endpoints.optJSONArray("apiBaseUrls"));
            // Cleanup runs here and the references are nulled, so finally does not repeat it.
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            return json;
        } finally {
            if (timeoutTask != null) timeoutTask.cancel(false);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs executeRequest across the candidate hosts. Success records lastGoodBaseUrl,
     * ApiException stops at once, and transport errors move to the next host only when replay is
     * allowed. Every throwable, checked or not, is rethrown through sneakyThrow.
     */
    public final JSONObject requestWithFailover(String method, String path, JSONObject body, String sessionToken, Map<String, String> headers, boolean allowBootstrap) {
        try {
            Map<String, String> finalHeaders = headers;
            // For these three POST paths the headers are copied, so the caller's map is not
            // changed, and a random key is added when none is present; the check ignores the
            // header name's case.
            if ("POST".equalsIgnoreCase(method) && ("/api/app/register-code/request".equals(path) || "/api/app/login-or-register".equals(path) || "/api/app/register".equals(path))) {
                finalHeaders = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
                boolean hasKey = false;
                for (String k : finalHeaders.keySet()) {
                    if ("Idempotency-Key".equalsIgnoreCase(k) && finalHeaders.get(k) != null && !finalHeaders.get(k).trim().isEmpty()) {
                        hasKey = true;
                        break;
                    }
                }
                if (!hasKey) {
                    finalHeaders.put("Idempotency-Key", java.util.UUID.randomUUID().toString());
                }
            }
            String[] endpoints = candidateBaseUrls();
            boolean methodAllowsReplay =
                    "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
            // Any non-blank Idempotency-Key, whether added above or supplied by the caller as in
            // createOrder, allows a POST to use other hosts.
            boolean hasIdempotencyKey = false;
            if (finalHeaders != null) {
                for (String k : finalHeaders.keySet()) {
                    if ("Idempotency-Key".equalsIgnoreCase(k) && finalHeaders.get(k) != null && !finalHeaders.get(k).trim().isEmpty()) {
                        hasIdempotencyKey = true;
                        break;
                    }
                }
            }
            // 只有可重放的方法或带幂等键的请求才会换到其他网关。
            boolean allowAlternateEndpoint = methodAllowsReplay || hasIdempotencyKey;
            IOException lastIoError = null;
            for (String endpoint : endpoints) {
                try {
                    JSONObject result = executeRequest(endpoint, method, path, body, sessionToken, finalHeaders);
                    lastGoodBaseUrl = endpoint;
                    return result;
                } catch (CloudIoException error) {
                    lastIoError = error;
                    // The request was sent but no reply came. Without a key the error is rethrown
                    // at once, so the POST is never sent a second time; with a key the next host
                    // receives the same key.
                    if (!hasIdempotencyKey) {
                        Log.w("DaguoApi", method + " " + path
                                + " sent via " + endpoint + " but no response; not replaying on another host", error);
                        throw error;
                    }
                    Log.w("DaguoApi", method + " " + path
                            + " sent via " + endpoint + " but no response; replaying with the same Idempotency-Key", error);
                } catch (IOException error) {
                    lastIoError = error;
                    Log.w("DaguoApi", method + " " + path + " failed via " + endpoint, error);
                    // For a POST without a key, the first host failure ends the loop and also
                    // rules out the bootstrap step below.
                    if (!allowAlternateEndpoint) {
                        break;
                    }
                }
            }
            // 所有网关都失败时，最多每 60 秒拉取一次签名的引导配置并重试。
            if (allowBootstrap && allowAlternateEndpoint && context != null) {
                boolean attempt = false;
                synchronized (bootstrapLock) {
                    long now = SystemClock.elapsedRealtime();
                    // The time is recorded before the fetch, so a failed attempt also blocks
                    // retries for 60 seconds. With a last attempt at 100000 ms and now 150000 ms
                    // the gap is 50000, so no attempt is made; 0 means no attempt yet.
                    if (lastBootstrapFetchTime == 0 || now - lastBootstrapFetchTime >= 60_000L) {
                        lastBootstrapFetchTime = now;
                        attempt = true;
                    }
                }
                if (attempt) {
                    SharedPreferences prefs = context.getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE);
                    boolean bootstrapStored = false;
                    // The two bootstrap URLs are tried in order; the loop returns as soon as one
                    // list is stored.
                    for (int index = 0; index < 2; index++) {
                        String bootstrapUrl = BootstrapConfig.BOOTSTRAP_URLS[index];
                        java.util.concurrent.Future<?> timeoutTask = null;
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new java.net.URL(bootstrapUrl).openConnection(java.net.Proxy.NO_PROXY);
                            // A 15-second hard deadline on each bootstrap fetch, cancelled in
                            // finally.
                            timeoutTask = timeoutScheduler.schedule(
                                    new DisconnectTask(2, connection),
                                    15, java.util.concurrent.TimeUnit.SECONDS);
                            connection.setConnectTimeout(3500);
                            connection.setReadTimeout(12000);
                            if (connection instanceof HttpsURLConnection) {
                                HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                                httpsConn.setSSLSocketFactory(new TlsTimeoutSocketFactory(httpsConn.getSSLSocketFactory(), connection.getReadTimeout()));
                            }
                            // Redirects are not followed, so a redirect status is not 200 and is
                            // skipped.
                            connection.setInstanceFollowRedirects(false);
                            if (connection.getResponseCode() == 200) {
                                // An unknown length (-1) passes this check; the read loop enforces
                                // the limit by counting the bytes actually received.
                                long contentLength = connection.getContentLengthLong();
                                if (contentLength <= BootstrapConfig.MAX_BOOTSTRAP_BYTES) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    InputStream in = connection.getInputStream();
                                    try {
                                        byte[] buf = new byte[2048];
                                        int totalRead = 0;
                                        int r;
                                        while ((r = in.read(buf)) != -1) {
                                            totalRead += r;
                                            if (totalRead > BootstrapConfig.MAX_BOOTSTRAP_BYTES) {
                                                throw new IOException("Oversized bootstrap");
                                            }
                                            baos.write(buf, 0, r);
                                        }
                                    } catch (Throwable e) {
                                        if (in != null) {
                                            try { in.close(); } catch (Throwable ex) { e.addSuppressed(ex); }
                                        }
                                        throw e;
                                    }
                                    in.close();
                                    byte[] payload = baos.toByteArray();
                                    // The stored issuedAt is passed to the parser, and on success
                                    // the new list and issuedAt are written together with a
                                    // synchronous commit.
                                    long lastIssuedAt = prefs.getLong("zebralink.bootstrap.issuedAt.v1", 0L);
                                    BootstrapConfig bootstrap = BootstrapConfig.parseSignedBootstrap(payload, lastIssuedAt);
                                    if (prefs.edit()
                                            .putString(AppConfig.PREF_API_BASE_URLS, bootstrap.apiBaseUrls.toString())
                                            .putLong("zebralink.bootstrap.issuedAt.v1", bootstrap.issuedAt)
                                            .commit()) {
                                        // Clearing lastGoodBaseUrl lets the new list order apply.
                                        // The single retry passes allowBootstrap false, so it
                                        // cannot fetch again, and reuses finalHeaders with the
                                        // same Idempotency-Key and nonce.
                                        lastGoodBaseUrl = "";
                                        bootstrapStored = true;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (timeoutTask != null) timeoutTask.cancel(false);
                            if (connection != null) connection.disconnect();
                        }
                        if (bootstrapStored) {
                            return requestWithFailover(method, path, body, sessionToken, finalHeaders, false);
                        }
                    }
                }
            }
            // The last host error is rethrown; with no candidate URLs at all, a generic
            // IOException is thrown.
            if (lastIoError != null) throw lastIoError;
            throw new IOException("No API base URL available");
        } catch (Throwable error) {
            // Checked exceptions leave unchanged even though this method declares none, so
            // IOExceptions can reach callers whose throws clauses do not list them.
            throw sneakyThrow(error);
        }
    }

    /** A final answer from the server (or a local refusal), with its JSON body. Unchecked. */
    public static final class ApiException extends JsonIllegalStateException {
        public ApiException(String message, JSONObject payload) {
            super(message, payload);
        }

        public JSONObject body() {
            return payload;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing at runtime. The method never returns
        // normally; the declared return type only lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }
}
