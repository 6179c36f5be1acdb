/*
 * Checks command requests from a web client against per-command argument schemas, and rebuilds
 * native replies and events from whitelisted keys so they are never passed through as is. validate
 * screens a request and returns null or an error code. project shapes a raw native result, handing
 * data to sanitizeResponseData and app to sanitizeAppInfo. event sanitizes pushed events. Generic
 * filtering comes from sanitizeValue and allowedReplyKeys; helpers such as copyCommerceFields and
 * copyTypedField then add back a few extra fields, and only when their source type matches. The
 * shared state is the static tables, and validate, project and event turn any exception into an
 * error code, an error object or an empty object.
 */
package com.torbeno.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no instance state is kept.
 */
public final class NativeReply {
    /**
     * Upper bound in UTF-8 bytes (16384) for payment URLs, also used by validate as the byte limit
     * for the text and url arguments.
     */
    public static final int PAYMENT_URL_MAX_BYTES = 16 * 1024;

    // Command name -> argument keys the command accepts.
    public static final LinkedHashMap<String, Set<String>> commandArgumentSchemas = new LinkedHashMap<String, Set<String>>() {{
        // The LinkedHashMap keeps insertion order, so commands() lists names in the order they are
        // put here; an empty set means validate rejects any argument key for that command.
        put("app_devices", setOf()); put("app_order_status", setOf("orderId")); put("catalog", setOf()); put("check_update", setOf()); put("confirm_password_reset", setOf("email", "code", "newPassword")); put("copy_to_clipboard", setOf("text"));
        put("create_app_order", setOf("planId", "billingCycle", "quantity", "paymentMethod", "dedicatedProductId", "addonId", "grantId", "trafficPackId", "renewGrantId")); put("get_client_settings", setOf()); put("install_update", setOf());
        put("login", setOf("email", "password", "code", "trialOfferToken", "inviteCode", "deviceLimitRetryToken")); put("logout", setOf()); put("network_diagnostic", setOf()); put("open_external_url", setOf("url")); put("ready", setOf()); put("record_installation", setOf());
        put("refresh", setOf("forceLatencyProbe")); put("register", setOf("email", "password", "code", "trialOfferToken", "inviteCode")); put("remove_device", setOf("id")); put("request_password_reset", setOf("email"));
        put("request_register_code", setOf("email")); put("select_line", setOf("id")); put("set_ai_egress", setOf("countryCode")); put("set_auto_update_rules", setOf("enabled")); put("set_country_preference", setOf("countryCode"));
        put("set_route_mode", setOf("mode")); put("set_start_on_boot", setOf("enabled")); put("set_strategy_mode", setOf("mode")); put("toggle_vpn", setOf("connected", "lineId")); put("update_rule_package", setOf()); put("vpn_status", setOf());
        put("support_list", setOf()); put("support_get", setOf("conversationId")); put("support_send", setOf("conversationId", "body", "clientMessageId")); put("support_close", setOf("conversationId"));
        put("referral_get", setOf()); put("referral_share", setOf()); put("referral_bind", setOf("inviteCode")); put("select_dedicated_grant", setOf("grantId"));
        put("get_business_config", setOf()); put("check_business_update", setOf()); put("select_connection_scope", setOf("mode", "grantId"));
    }};
    // Keys allowed to pass through when sanitizing native replies.
    public static final HashSet<String> allowedReplyKeys = setOf("accepted", "access", "accessEnabled", "accountOnce", "action", "active", "addon", "addonId", "addons", "address", "agentName", "aiEgress", "alipayEnabled", "alreadyBound", "amount", "amountCny", "amountUsdt", "app", "appliedCountryCode", "assigned", "attribution", "autoUpdateRules", "available", "availableAt", "availableCny", "availableCountries", "awaitingPayment", "backend", "balanceAppliedCny", "balances", "basePriceCny", "billingCycle", "binding", "body", "boundAt", "bytes", "canBind", "canBuyTrafficPack", "canInvite", "canceledAt", "cancelled", "cancelledAt", "capability", "capacity", "cashWithdrawable", "clientMessageId", "closed", "closedAt", "cloudPingMs", "code", "commerce", "commerceSettings", "configSyncError", "confirmedReward", "connectable", "connected", "connectedDuration", "connectedSeconds", "connecting", "connection", "connectionScope", "connectionState", "connections", "conversation", "conversationId", "conversations", "count", "countryCode", "countryName", "countryPreference", "countryRank", "coupon", "couponCny", "couponIssued", "createdAt", "currency", "current", "currentCountryCode", "currentVersion", "cursor", "data", "daysRemaining", "debtCny", "dedicated", "dedicatedGrants", "dedicatedProducts", "dedicatedProvisioning", "dedicatedPurchasesAllowed", "dedicatedRenewGrantId", "dedicatedTrafficPacks", "dedicatedType", "delivered", "delivery", "deliveryStatus", "description", "deviceLimitExceeded", "deviceName", "deviceOnce", "devices", "diagnostic", "disabled", "disabledReason", "dns", "downloadBytes", "downloadUrl", "durationDays", "durationHours", "effectiveCountryCode", "effectiveLimitBytes", "elapsedMs", "eligible", "email", "enabled", "endsAt", "entitlementStatus", "error", "exhaustedAction", "exitCountryCode", "expired", "expiresAt", "features", "finalPriceCny", "frozenTotalCny", "fulfilled", "fulfillment", "gb", "grantRequestRejected", "granted", "grants", "group", "guest", "hasMore", "hasPlan", "hasUsdtTrc20Address", "healthyLineCount", "host", "human", "id", "identId", "inStock", "installedVersion", "inviteCode", "inviteCredit", "inviteReleasedCny", "inviteUrl", "invitedCount", "isCurrent", "items", "lastLoginEmail", "lastRulesUpdateAt", "lastSeenAt", "latencyLabel", "latencyMs", "latencySource", "latestVersion", "level", "limit", "lineId", "lineName", "lines", "live", "localPingMs", "loggedIn", "logicalLineId", "message", "messageId", "messages", "metered", "mode", "model", "monthlyPriceCny", "monthlyUsed", "name", "needsRegistration", "newcomerCoupon", "nextCursor", "nodes", "notes", "offerExpiresAt", "ok", "open", "order", "orderId", "orderNo", "orderType", "originalAmountCny", "packRemainingBytes", "paid", "paidAmountUsdt", "paidAt", "paidCount", "paidInviteCount", "payUrl", "paymentAutoConfirm", "paymentBaseAmountCny", "paymentChannelType", "paymentConfirmedBy", "paymentDisplay", "paymentExpiresAt", "paymentFeeCny", "paymentFeeFixedCny", "paymentFeePercent", "paymentFeeSource", "paymentGateway", "paymentMethod", "paymentQrUrl", "paymentStatus", "paymentTxId", "paymentUrl", "pendingCny", "pendingReward", "percent", "periodUsedBytes", "phase", "pingMs", "planCycle", "planId", "planLimit", "planName", "plans", "platform", "port", "preference", "preview", "priceCny", "productId", "productName", "protocol", "provider", "provisionSlaMinutes", "purchasedBytes", "qrCodeUrl", "qrImageUrl", "qrPayload", "quantity", "quarterlyPriceCny", "quotaConfigured", "rate", "reachable", "realAmountCny", "realtimeDownloadSpeed", "realtimeSpeed", "realtimeUploadSpeed", "reason", "reasonKey", "reasonText", "receipt", "received", "recharged", "recommendedLineId", "recommendedLineName", "recovering", "referral", "referrals", "refundAmountCny", "refundChannel", "refundReason", "refunded", "refundedAt", "refundedBy", "region", "registrationRequired", "relatedUser", "releasedAt", "releasedCny", "reliable", "remainingBytes", "remainingTraffic", "remotePackJson", "remotePackRevision", "remotePackSha256", "remotePackSig", "removable", "requested", "required", "reset", "resourceName", "results", "retryAfter", "retrySameCodeSafe", "reviewCny", "revision", "revokedAt", "rewardAmount", "rewardCount", "rewardCurrency", "rewardFirstOrderOnly", "rewardPercent", "rewardRate", "rewardTotalCny", "rewardTotalMeaning", "rewardUnlockDays", "rewards", "role", "routeMode", "rule", "rules", "rx", "sample", "schemaVersion", "screen", "seatLimit", "seatsLeft", "seatsUsed", "selected", "selectedGrantId", "selectedLineId", "selectedNode", "sender", "senderType", "sessionUsed", "settings", "sha256", "shareStatus", "slaDueAt", "soldOut", "source", "startOnBoot", "startedAt", "state", "stats", "status", "statusLabel", "stockLeft", "strategyMode", "subscription", "subscriptionLabel", "subscriptionMode", "subscriptionName", "success", "supportsRemoval", "system", "systemOrderNo", "tests", "tier", "total",
            "totalCny", "totalReward", "traffic", "trafficGb", "trafficHuman", "trafficLeftHuman", "trafficLimitHuman", "trafficPack", "trafficPackStatus", "trafficPercent", "trafficUsedHuman", "trialClaim", "trialOffer", "tun", "tx", "type", "unlimited", "unlockAt", "unlockDays", "unread", "unreadCount", "updateAvailable", "updatedAt", "uploadBytes", "url", "usage", "usageReliable", "usageResetAt", "usageResetText", "usageUpdatedAt", "usdtEnabled", "usdtRateCny", "usdtRateSource", "usdtRateUpdatedAt", "usdtTrc20Address", "used", "usedThisPeriodBytes", "user", "version", "versionCode", "versionName", "voidedAt", "wechatEnabled", "weeklyPriceCny", "weeklyTrafficGb", "withdrawFeeRate", "withdrawMinCny", "withdrawRewardOnly", "withdrawableCny", "yearlyPriceCny");
    /**
     * paymentUrlAllowed matches safeUrlSchemes as lowercase prefixes. Each SHARE_TEMPLATES entry
     * holds three lines for inviteShareText: an intro, a reward line with {plans} and {percent}
     * placeholders, and a link line with {link}.
     */
    public static final String[] safeUrlSchemes = {"https://", "http://", "alipays://", "alipay://", "weixin://", "wechat://"}; public static final Map<String, String[]> SHARE_TEMPLATES = new LinkedHashMap<String, String[]>() {{
        put("zh", new String[]{"我正在使用 AcmeNet 稳定高速连接。", "通过专属链接注册并订阅合格套餐（{plans}），可共享 {percent}% 套餐奖励。", "注册链接：{link}"});
        put("en", new String[]{"I use AcmeNet for fast, reliable connectivity.", "Sign up via my invite link for eligible plans ({plans}) — {percent}% plan credit reward program.", "Invite link: {link}"});
        put("ru", new String[]{"Я пользуюсь AcmeNet для быстрого и стабильного подключения.", "Регистрируйтесь по моей ссылке для подходящих тарифов ({plans}) — бонусная программа {percent}% на тариф.", "Ссылка: {link}"});
        put("ar", new String[]{"أستخدم AcmeNet لاتصال سريع وموثوق.", "سجّل عبر رابط الدعوة للخطط المؤهلة ({plans}) ضمن برنامج مكافآت الرصيد بنسبة {percent}%.", "رابط الدعوة: {link}"});
        put("tr", new String[]{"Hızlı ve güvenilir bağlantı için AcmeNet kullanıyorum.", "Uygun paketler ({plans}) için davet bağlantımla kaydolun — %{percent} paket ödül programı.", "Davet bağlantısı: {link}"});
        put("vi", new String[]{"Tôi đang dùng AcmeNet để kết nối nhanh và ổn định.", "Đăng ký qua liên kết mời cho các gói hợp lệ ({plans}) — chương trình thưởng {percent}% gói cước.", "Liên kết mời: {link}"});
    }};

    // Recursively keeps only allowed keys and finite primitive values, bounded in depth and array size.
    public static Object sanitizeValue(int depth, Object value) throws JSONException {
        // Every key not in allowedReplyKeys is dropped at any depth, whatever its parent key. A
        // depth above 24 throws, which allows 25 nested levels below a root at depth 0.
        if (depth > 24) throw new IllegalArgumentException(); if (value instanceof JSONObject) { JSONObject out = new JSONObject(); JSONObject source = (JSONObject) value; for (String key : keysOf(source)) { if (allowedReplyKeys.contains(key)) out.put(key, sanitizeValue(depth + 1, source.get(key))); } return out; }
        // An array of more than 4096 items throws and aborts the whole sanitize instead of being
        // truncated; elements keep their order and count, each sanitized one level deeper, so a
        // dropped element becomes null rather than shifting indices.
        if (value instanceof JSONArray) { JSONArray out = new JSONArray(); JSONArray source = (JSONArray) value; if (source.length() > 4096) throw new IllegalArgumentException(); for (int index = 0; index < source.length(); index++) out.put(sanitizeValue(depth + 1, source.get(index))); return out; }
        // Strings and booleans pass unchanged; a number passes only when finite, so NaN or
        // Infinity become JSON null, as does any other value type.
        if (value == JSONObject.NULL || value instanceof String || value instanceof Boolean) return value; if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) return value; return JSONObject.NULL;
    }
    /**
     * Copies the keys into a new set, so callers can put into another object while iterating, and
     * validate can compare the whole key set with equals.
     */
    public static HashSet<String> keysOf(JSONObject object) { HashSet<String> keys = new HashSet<>(); object.keys().forEachRemaining(keys::add); return keys; }
    /**
     * Builds the standard failure shape {ok:false, code, message, status}; if building it throws,
     * an empty object is returned.
     */
    public static JSONObject error(String code, String message, int status) { try { return new JSONObject().put("ok", false).put("code", code).put("message", message).put("status", status); } catch (Exception error) { return new JSONObject(); } }
    /**
     * Generic sanitizing keeps "app" because it is an allowed key, and then, when the input app is
     * an object, sanitizeAppInfo's narrower projection replaces it. For "state" events two fields
     * missing from the allowlist are added back: accountSyncPending only as a Boolean, and
     * scopeConfirmIssue only as an empty string or one of two fixed codes. Any exception,
     * including data that does not sanitize to a JSONObject and so fails the cast, yields an empty
     * object.
     */
    public static JSONObject event(String type, JSONObject data) { try { JSONObject out = (JSONObject) sanitizeValue(0, data); if (data.optJSONObject("app") != null) out.put("app", sanitizeAppInfo(data.get("app"))); if ("state".equals(type)) { copyTypedField(data, out, "accountSyncPending", Boolean.class); Object issue = data.opt("scopeConfirmIssue"); if (issue instanceof String && setOf("", "CONNECTION_MODE_UNSUPPORTED", "CONNECTION_SCOPE_UNCONFIRMED").contains(issue)) out.put("scopeConfirmIssue", issue); } return out; } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Runs after sanitizeValue has built out and only adds to objects that survived that pass, so
     * a field is copied only when both from and out hold the matching commerce or connection
     * object.
     */
    public static void copyCommerceFields(JSONObject from, JSONObject out) throws JSONException {
        JSONObject sourceCommerce = from.optJSONObject("commerce"); JSONObject targetCommerce = out.optJSONObject("commerce");
        if (sourceCommerce != null && targetCommerce != null) {
            JSONArray addons = sourceCommerce.optJSONArray("addons"); JSONArray copiedAddons = targetCommerce.optJSONArray("addons");
            // Addons are paired by index between the raw and the sanitized list, which lines up
            // because sanitizeValue keeps array length and order; entries that are not objects on
            // either side are skipped. For title, description, action and unavailableReason, a
            // string or null is copied as is. A per-language object is cut down to the six
            // language keys that hold strings, and any other type becomes null. For example,
            // {"en":"Pack","xx":"?","zh":5} becomes {"en":"Pack"}.
            if (addons != null && copiedAddons != null) for (int index = 0; index < addons.length(); index++) { JSONObject addon = addons.optJSONObject(index); JSONObject copiedAddon = copiedAddons.optJSONObject(index); if (addon == null || copiedAddon == null) continue; copyTypedField(addon, copiedAddon, "kind", String.class); copyTypedField(addon, copiedAddon, "buyable", Boolean.class); for (String key : new String[]{"title", "description", "action", "unavailableReason"}) if (addon.has(key)) { Object value = addon.get(key); if (value == JSONObject.NULL || value instanceof String) copiedAddon.put(key, value); else if (value instanceof JSONObject) { JSONObject titleOut = new JSONObject(); for (String language : new String[]{"zh", "en", "ru", "ar", "tr", "vi"}) copyTypedField((JSONObject) value, titleOut, language, String.class); copiedAddon.put(key, titleOut); } else copiedAddon.put(key, JSONObject.NULL); } }
        } JSONObject connection = from.optJSONObject("connection"); JSONObject copiedConnection = out.optJSONObject("connection");
        if (connection != null && copiedConnection != null) {
            // copyTypedField ignores a null source or target, so a missing aiEgress object on
            // either side makes these three copies no-ops instead of errors.
            JSONObject preference = connection.optJSONObject("aiEgress"); JSONObject copiedPreference = copiedConnection.optJSONObject("aiEgress");
            copyTypedField(preference, copiedPreference, "preferCountry", String.class); copyTypedField(preference, copiedPreference, "preferenceHonored", Boolean.class); copyTypedField(preference, copiedPreference, "recommendedCountryCode", String.class);
            // trafficPacks is not in allowedReplyKeys, so packs reach the output only through
            // copyTrafficPacks, applied to the scope itself, its selected object and each grant.
            JSONObject scope = connection.optJSONObject("connectionScope"); JSONObject copiedScope = copiedConnection.optJSONObject("connectionScope");
            if (scope != null && copiedScope != null) {
                copyTypedField(scope, copiedScope, "selectionSupported", Boolean.class); copyTypedField(scope, copiedScope, "selectionSource", String.class); copyTrafficPacks(scope, copiedScope);
                copyTrafficPacks(scope.optJSONObject("selected"), copiedScope.optJSONObject("selected"));
                JSONArray grants = scope.optJSONArray("grants"); JSONArray copiedGrants = copiedScope.optJSONArray("grants");
                // Grants are paired by index like addons; a non-object at either index gives null,
                // and copyTrafficPacks then returns without change.
                if (grants != null && copiedGrants != null) for (int index = 0; index < grants.length(); index++) copyTrafficPacks(grants.optJSONObject(index), copiedGrants.optJSONObject(index));
            }
        }
    }
    /**
     * Replaces target's trafficPacks with a fresh array that keeps only id (string), gb (number)
     * and priceCny (string) from each pack. Items that are not objects are dropped, so output
     * indices can shift against the source, and more than 4096 packs throws. Nothing happens when
     * trafficPacks is absent or is not an array.
     */
    public static void copyTrafficPacks(JSONObject source, JSONObject target) throws JSONException { if (source == null || target == null || !(source.opt("trafficPacks") instanceof JSONArray)) return; JSONArray packs = source.getJSONArray("trafficPacks"); if (packs.length() > 4096) throw new IllegalArgumentException(); JSONArray out = new JSONArray(); for (int index = 0; index < packs.length(); index++) { JSONObject item = packs.optJSONObject(index); if (item == null) continue; JSONObject copy = new JSONObject(); copyTypedField(item, copy, "id", String.class); copyTypedField(item, copy, "gb", Number.class); copyTypedField(item, copy, "priceCny", String.class); out.put(copy); } target.put("trafficPacks", out); }
    /**
     * An app that is not an object becomes JSON null. Only user, access, connection and commerce
     * are sanitized generically, each restarting at depth 0. revision is kept only as a number,
     * and the commerce and connection extras are layered on last.
     */
    public static Object sanitizeAppInfo(Object value) throws JSONException { if (!(value instanceof JSONObject)) return JSONObject.NULL; JSONObject source = (JSONObject) value; JSONObject out = new JSONObject(); for (String key : new String[]{"user", "access", "connection", "commerce"}) if (source.has(key)) out.put(key, sanitizeValue(0, source.get(key))); copyTypedField(source, out, "revision", Number.class); copyCommerceFields(source, out); return out; }
    /**
     * Picks one strategy per command: network_diagnostic goes to sanitizeSection, a non-object
     * payload to the generic sanitizer, referral_get and referral_bind to hand-built projections,
     * and every other command to a top-level key allowlist followed by command-specific extras.
     */
    public static Object sanitizeResponseData(String command, Object payload) throws JSONException {
        if (command.equals("network_diagnostic")) return sanitizeSection(payload, "root", 0);
        if (!(payload instanceof JSONObject)) return sanitizeValue(0, payload);
        if (command.equals("referral_get")) {
            // Top-level keys in this list pass through the generic sanitizer, so nested values
            // still lose every key outside allowedReplyKeys.
            JSONObject data = (JSONObject) payload; HashSet<String> keys = setOf("schemaVersion", "canInvite", "reason", "inviteCode", "inviteUrl", "rules", "stats", "balances", "rewards", "newcomerCoupon", "code", "error", "status", "retryAfter"); JSONObject out = new JSONObject();
            for (String key : keysOf(data)) if (keys.contains(key)) out.put(key, sanitizeValue(0, data.get(key)));
            if (data.has("inviteCredit")) {
                // inviteCredit is rebuilt field by field with type checks, so a wrong-typed value
                // becomes null instead of dropping its key; an inviteCredit that is not an object
                // is stored as null.
                Object source = data.get("inviteCredit"); JSONObject credit = null;
                if (source != null && source != JSONObject.NULL && source instanceof JSONObject) {
                    JSONObject item = (JSONObject) source; credit = new JSONObject();
                    for (String key : new String[]{"enabled", "canInvite"}) if (item.has(key)) credit.put(key, item.get(key) instanceof Boolean ? item.get(key) : JSONObject.NULL);
                    for (String key : new String[]{"attribution", "inviteCode", "inviteUrl"}) if (item.has(key)) credit.put(key, sanitizeShortString(item.get(key)));
                    // Money values go through sanitizeMoney: "12.50" stays "12.50", while -3 and
                    // "1.23456" become null.
                    for (String key : new String[]{"availableCny", "debtCny", "pendingCny", "reviewCny", "releasedCny"}) if (item.has(key)) credit.put(key, sanitizeMoney(item.get(key)));
                    if (item.has("rewardCount")) credit.put("rewardCount", sanitizeNonNegativeNumber(item.get("rewardCount")));
                    // A rule that is not an object becomes null. Inside it, version must be a
                    // short string, rewardPercent and unlockDays must be non-negative finite
                    // numbers, couponCny must be a money value and cashWithdrawable must be a
                    // Boolean.
                    if (item.has("rule")) { Object ruleSource = item.get("rule"); if (ruleSource instanceof JSONObject) { JSONObject ruleItem = (JSONObject) ruleSource, rule = new JSONObject(); if (ruleItem.has("version")) rule.put("version", sanitizeShortString(ruleItem.get("version"))); if (ruleItem.has("rewardPercent")) rule.put("rewardPercent", sanitizeNonNegativeNumber(ruleItem.get("rewardPercent"))); if (ruleItem.has("unlockDays")) rule.put("unlockDays", sanitizeNonNegativeNumber(ruleItem.get("unlockDays"))); if (ruleItem.has("couponCny")) rule.put("couponCny", sanitizeMoney(ruleItem.get("couponCny"))); if (ruleItem.has("cashWithdrawable")) rule.put("cashWithdrawable", ruleItem.get("cashWithdrawable") instanceof Boolean ? ruleItem.get("cashWithdrawable") : JSONObject.NULL); credit.put("rule", rule); } else credit.put("rule", JSONObject.NULL); }
                    // A reward list over 4096 entries throws and aborts the whole projection.
                    // Non-object rewards are skipped, and each remaining reward keeps only
                    // amountCny and six short-string fields.
                    if (item.has("rewards")) { Object rewardSource = item.get("rewards"); if (rewardSource instanceof JSONArray) { JSONArray rewards = (JSONArray) rewardSource; if (rewards.length() > 4096) throw new IllegalArgumentException(); JSONArray copied = new JSONArray(); for (int i = 0; i < rewards.length(); i++) { JSONObject rewardSourceItem = rewards.optJSONObject(i); if (rewardSourceItem == null) continue; JSONObject reward = new JSONObject(); if (rewardSourceItem.has("amountCny")) reward.put("amountCny", sanitizeMoney(rewardSourceItem.get("amountCny"))); for (String key : new String[]{"status", "createdAt", "availableAt", "releasedAt"}) if (rewardSourceItem.has(key)) reward.put(key, sanitizeShortString(rewardSourceItem.get(key))); for (String key : new String[]{"orderId", "review"}) if (rewardSourceItem.has(key)) reward.put(key, sanitizeShortString(rewardSourceItem.get(key))); copied.put(reward); } credit.put("rewards", copied); } else credit.put("rewards", JSONObject.NULL); }
                    // eligiblePlans is judged as a whole: one bad entry turns the entire list into
                    // null.
                    if (item.has("eligiblePlans")) credit.put("eligiblePlans", sanitizeStringList(item.get("eligiblePlans"))); if (item.has("rulesText")) credit.put("rulesText", sanitizeShortString(item.get("rulesText")));
                    if (item.has("coupon")) { Object couponSource = item.get("coupon"); if (couponSource instanceof JSONObject) { JSONObject coupon = (JSONObject) couponSource, sanitizedCoupon = new JSONObject(); if (coupon.has("status")) sanitizedCoupon.put("status", sanitizeShortString(coupon.get("status"))); if (coupon.has("amountCny")) sanitizedCoupon.put("amountCny", sanitizeMoney(coupon.get("amountCny"))); if (coupon.has("expiresAt")) sanitizedCoupon.put("expiresAt", sanitizeShortString(coupon.get("expiresAt"))); credit.put("coupon", sanitizedCoupon); } else credit.put("coupon", JSONObject.NULL); }
                } out.put("inviteCredit", credit == null ? JSONObject.NULL : credit);
            }
            // binding follows the same pattern: canBind is kept only as a Boolean, the five
            // descriptive fields as short strings, and a binding that is not an object is stored
            // as null.
            if (data.has("binding")) { Object bindingSource = data.get("binding"); JSONObject binding = null; if (bindingSource != null && bindingSource != JSONObject.NULL && bindingSource instanceof JSONObject) { JSONObject source = (JSONObject) bindingSource; binding = new JSONObject(); if (source.has("canBind")) binding.put("canBind", source.get("canBind") instanceof Boolean ? source.get("canBind") : JSONObject.NULL); for (String key : new String[]{"state", "reason", "system", "boundAt", "source"}) if (source.has(key)) binding.put(key, sanitizeShortString(source.get(key))); } out.put("binding", binding == null ? JSONObject.NULL : binding); }
            return out;
        }
        if (command.equals("referral_bind")) {
            // referral_bind keeps only these scalar fields; schemaVersion and retryAfter must be
            // non-negative finite numbers or they become null.
            JSONObject source = (JSONObject) payload, data = new JSONObject(); for (String key : new String[]{"schemaVersion", "retryAfter"}) if (source.has(key)) data.put(key, sanitizeNonNegativeNumber(source.get(key)));
            // status may be numeric or textual: a negative number becomes null, and so does a
            // string that fails sanitizeShortString.
            if (source.has("status")) { Object value = source.get("status"); data.put("status", value instanceof Number ? sanitizeNonNegativeNumber(value) : sanitizeShortString(value)); }
            for (String key : new String[]{"alreadyBound", "couponIssued", "retrySameCodeSafe"}) if (source.has(key)) data.put(key, source.get(key) instanceof Boolean ? source.get(key) : JSONObject.NULL);
            for (String key : new String[]{"system", "boundAt", "code", "error"}) if (source.has(key)) data.put(key, sanitizeShortString(source.get(key))); return data;
        }
        // keys limits only the top level, and nested values still go through sanitizeValue and
        // allowedReplyKeys; a key such as removed passes here even though allowedReplyKeys lacks
        // it.
        final Set<String> keys;
        switch (command) {
            case "login": case "register": case "confirm_password_reset":
                keys = setOf("needsRegistration", "deviceLimitExceeded", "limit", "used", "code", "status");
                break;
            case "app_devices": case "remove_device":
                keys = setOf("devices", "limit", "supportsRemoval", "removed", "id", "ok", "code", "status");
                break;
            case "support_list": case "support_get": case "support_send": case "support_close":
                keys = setOf("enabled", "conversations", "conversation", "message", "messages", "code", "status", "retryAfter");
                break;
            // referral_share data is cut down to status alone.
            case "referral_share":
                keys = setOf("status");
                break;
            default:
                keys = allowedReplyKeys;
        }
        JSONObject source = (JSONObject) payload; JSONObject out = new JSONObject();
        // An app key is projected through sanitizeAppInfo instead of the generic path; only the
        // default allowlist contains app, so only commands in the default branch can return it.
        for (String key : keysOf(source)) if (keys.contains(key)) out.put(key, "app".equals(key) ? sanitizeAppInfo(source.get(key)) : sanitizeValue(0, source.get(key)));
        // For catalog, the addon and connection fields that the generic pass dropped are added
        // back.
        if (command.equals("catalog")) copyCommerceFields(source, out);
        // The aiEgress preference fields outside the allowlist are put back only onto the copied
        // aiEgress object; if either object is missing the copies do nothing.
        if (command.equals("set_ai_egress")) { JSONObject sourcePreference = source.optJSONObject("aiEgress"), copiedPreference = out.optJSONObject("aiEgress"); copyTypedField(sourcePreference, copiedPreference, "preferCountry", String.class); copyTypedField(sourcePreference, copiedPreference, "preferenceHonored", Boolean.class); copyTypedField(sourcePreference, copiedPreference, "recommendedCountryCode", String.class); }
        // check_update adds forceUpdate only as a Boolean and minimumVersionCode only as a number.
        if (command.equals("check_update")) { copyTypedField(source, out, "forceUpdate", Boolean.class); copyTypedField(source, out, "minimumVersionCode", Number.class); } return out;
    }
    // Sanitizes one section of a network diagnostic report by its per-section key whitelist.
    public static Object sanitizeSection(Object value, String type, int depth) throws JSONException {
        // Depth over 24 throws, as in sanitizeValue; a section that is not an object becomes JSON
        // null.
        if (depth > 24) throw new IllegalArgumentException(); if (!(value instanceof JSONObject)) return JSONObject.NULL;
        JSONObject source = (JSONObject) value, out = new JSONObject(); String[] strings = new String[0], booleans = new String[0], numbers = new String[0];
        // Each section type names its string, Boolean and number keys, and every other key is
        // dropped; an unknown type throws, which project turns into an error reply.
        switch (type) {
            case "root": strings = new String[]{"level", "conclusion", "interface", "message", "code", "error"}; booleans = new String[]{"connected"}; numbers = new String[]{"okCount", "totalCount", "durationMs", "status"}; break;
            case "dns": strings = new String[]{"mode", "proxyRuleDns", "unknownRuleModeDns"}; break;
            case "tun": strings = new String[]{"interface", "strategyMode"}; booleans = new String[]{"connected", "dnsHijack"}; break;
            case "results": strings = new String[]{"group", "name", "target", "reason"}; booleans = new String[]{"ok"}; numbers = new String[]{"status", "latencyMs", "durationMs"}; break;
            case "ruleTrace": strings = new String[]{"group", "ruleSet", "outbound", "dnsServer"}; booleans = new String[]{"fakeIp"}; break;
            case "leakTests": strings = new String[]{"name", "detail"}; booleans = new String[]{"ok"}; break;
            case "strategyGroups": strings = new String[]{"tag", "type", "label"}; break;
            default: throw new IllegalArgumentException();
        }
        // A listed key that is present with the wrong type is kept as null rather than removed.
        for (String key : strings) if (source.has(key)) out.put(key, source.opt(key) instanceof String ? source.get(key) : JSONObject.NULL);
        for (String key : booleans) if (source.has(key)) out.put(key, source.opt(key) instanceof Boolean ? source.get(key) : JSONObject.NULL);
        // Numbers must be finite and non-negative; for example, a latencyMs of -1 or NaN becomes
        // null.
        for (String key : numbers) if (source.has(key)) { Object number = source.opt(key); out.put(key, number instanceof Number && Double.isFinite(((Number) number).doubleValue()) && ((Number) number).doubleValue() >= 0 ? number : JSONObject.NULL); }
        // Only the root recurses: into dns and tun as single objects, then into strategyGroups,
        // leakTests and results as arrays of their own section type. Each array is capped at 4096
        // items, and a value that is not an array becomes null.
        if (type.equals("root")) for (String key : new String[]{"dns", "tun"}) if (source.has(key)) out.put(key, sanitizeSection(source.get(key), key, depth + 1));
        if (type.equals("root")) for (String key : new String[]{"strategyGroups", "leakTests", "results"}) if (source.has(key)) { Object array = source.get(key); if (!(array instanceof JSONArray)) out.put(key, JSONObject.NULL); else { JSONArray in = (JSONArray) array, copied = new JSONArray(); if (in.length() > 4096) throw new IllegalArgumentException(); for (int index = 0; index < in.length(); index++) copied.put(sanitizeSection(in.get(index), key, depth + 1)); out.put(key, copied); } }
        // ruleTrace is read only inside results entries, one level deeper than the entry.
        if (type.equals("results") && source.has("ruleTrace")) out.put("ruleTrace", sanitizeSection(source.get("ruleTrace"), "ruleTrace", depth + 1)); return out;
    }
    public static String inviteShareText(JSONObject data, String link, String language) {
        // Returns null unless link is non-empty and enabled and canInvite are both exactly Boolean
        // true.
        if (data == null || link == null || link.isEmpty() || !Boolean.TRUE.equals(data.opt("enabled")) || !Boolean.TRUE.equals(data.opt("canInvite"))) return null;
        JSONObject rule = data.optJSONObject("rule"); Object rawPercent = rule == null ? null : rule.opt("rewardPercent");
        if (!(rawPercent instanceof Number)) return null; double value = ((Number) rawPercent).doubleValue();
        // rewardPercent must be a whole, non-negative number within int range: 12.5 or -1 give
        // null, while 20.0 gives 20.
        if (!Double.isFinite(value) || value < 0 || value > Integer.MAX_VALUE || Math.rint(value) != value) return null;
        // A language code with no template falls back to the zh template.
        int percent = (int) Math.rint(value); String[] tpl = SHARE_TEMPLATES.getOrDefault(language, SHARE_TEMPLATES.get("zh"));
        // A zero percent skips the reward line and needs no plan list; only the intro and the link
        // line are joined with a newline.
        if (percent == 0) return tpl[0] + "\n" + tpl[2].replace("{link}", link);
        // Plans go through sanitizeStringList, so an invalid or empty list returns null instead of
        // a message with no plans.
        Object snapshot = sanitizeStringList(data.opt("eligiblePlans")); if (!(snapshot instanceof JSONArray) || ((JSONArray) snapshot).length() == 0) return null;
        JSONArray plans = (JSONArray) snapshot; StringBuilder names = new StringBuilder(); for (int index = 0; index < plans.length(); index++) { if (index > 0) names.append(" / "); names.append(plans.optString(index)); }
        // Example: with percent 20, plans ["Monthly","Yearly"] and link L, the text is the intro,
        // then the reward line with {plans} as "Monthly / Yearly" and {percent} as "20", then the
        // link line with L.
        return tpl[0] + "\n" + tpl[1].replace("{percent}", Integer.toString(percent)).replace("{plans}", names.toString()) + "\n" + tpl[2].replace("{link}", link);
    }
    /**
     * Accepts a finite non-negative number unchanged, or a string that after trimming is digits
     * with at most four decimals, returned trimmed: " 7.5 " gives "7.5", while "7." or "-1" give
     * null. Null and any other type give null.
     */
    public static Object sanitizeMoney(Object value) { if (value == null || value == JSONObject.NULL) return JSONObject.NULL; if (value instanceof Number) { double number = ((Number) value).doubleValue(); return Double.isFinite(number) && number >= 0 ? value : JSONObject.NULL; } if (value instanceof String) { String text = ((String) value).trim(); return text.matches("\\d+(?:\\.\\d{1,4})?") ? text : JSONObject.NULL; } return JSONObject.NULL; }
    /**
     * Non-numbers, NaN, infinities and negatives give null; zero is kept.
     */
    public static Object sanitizeNonNegativeNumber(Object value) { if (!(value instanceof Number)) return JSONObject.NULL; double number = ((Number) value).doubleValue(); return !Double.isFinite(number) || number < 0 ? JSONObject.NULL : value; }
    /**
     * All or nothing: more than 64 items, any item that is not a short string or is blank, or a
     * running UTF-8 total over 4096 bytes makes the whole result null.
     */
    public static Object sanitizeStringList(Object value) { if (!(value instanceof JSONArray)) return JSONObject.NULL; JSONArray input = (JSONArray) value, output = new JSONArray(); if (input.length() > 64) return JSONObject.NULL; int bytes = 0; for (int index = 0; index < input.length(); index++) { Object item = sanitizeShortString(input.opt(index)); if (item == JSONObject.NULL || ((String) item).trim().isEmpty()) return JSONObject.NULL; bytes += utf8Length((String) item); if (bytes > 4096) return JSONObject.NULL; output.put(item); } return output; }
    /**
     * Rejects non-strings, strings over 512 UTF-8 bytes, and strings holding any C0 control
     * character or DEL, which includes tabs and newlines; an accepted value comes back untrimmed.
     */
    public static Object sanitizeShortString(Object value) { if (!(value instanceof String) || utf8Length((String) value) > 512) return JSONObject.NULL; return ((String) value).chars().anyMatch(ch -> ch <= 0x1F || ch == 0x7F) ? JSONObject.NULL : value; }
    public static HashSet<String> setOf(String... values) { return new HashSet<>(Arrays.asList(values)); }
    /**
     * Counts encoded bytes, not chars: "é" counts as 2, so byte limits are stricter than char
     * counts for non-ASCII text.
     */
    public static int utf8Length(String value) { return value.getBytes(StandardCharsets.UTF_8).length; }
    /**
     * Serialized input over 1 MiB is refused first. ok uses optBoolean with a false default, and
     * message, code and status are copied unchanged, with status and code falling back to data's
     * numeric status and string code. The catalog trial token is not an allowed key; it is
     * restored only when trialOffer is eligible and the token is non-empty, at most 512 bytes and
     * NUL-free. A failed 403 login with deviceLimitExceeded gets minimal data: limit and used only
     * as whole numbers from 0 to 2^53−1, and the retry token only when non-empty and at most 4096
     * bytes.
     */
    public static JSONObject project(String command, JSONObject source) { try { if (utf8Length(source.toString()) > 1024 * 1024) return error("RESOURCE_LIMIT", "响应过大", 0); JSONObject out = new JSONObject(); out.put("ok", source.optBoolean("ok", false)); for (String key : new String[]{"message", "code", "status"}) if (source.has(key)) out.put(key, source.get(key)); JSONObject data = source.optJSONObject("data"); if (data != null) { if (!out.has("status") && data.opt("status") instanceof Number) out.put("status", data.get("status")); if (!out.has("code") && data.opt("code") instanceof String) out.put("code", data.get("code")); } if (source.has("app")) out.put("app", sanitizeAppInfo(source.get("app"))); if (source.has("data")) out.put("data", sanitizeResponseData(command, source.get("data"))); if (command.equals("catalog") && Boolean.TRUE.equals(source.opt("ok")) && data != null) { JSONObject commerce = data.optJSONObject("commerce"), trial = commerce == null ? null : commerce.optJSONObject("trialOffer"); if (trial != null && Boolean.TRUE.equals(trial.opt("eligible")) && trial.opt("token") instanceof String) { String token = trial.getString("token"); if (!token.isEmpty() && utf8Length(token) <= 512 && token.chars().noneMatch(ch -> ch == 0)) out.getJSONObject("data").getJSONObject("commerce").getJSONObject("trialOffer").put("token", token); } } if (command.equals("login") && !out.optBoolean("ok") && out.optInt("status") == 403 && data != null && data.optBoolean("deviceLimitExceeded")) { JSONObject safe = new JSONObject().put("deviceLimitExceeded", true); for (String key : new String[]{"limit", "used"}) { Object number = data.opt(key); if (number instanceof Number && Double.isFinite(((Number) number).doubleValue()) && ((Number) number).doubleValue() >= 0 && ((Number) number).doubleValue() <= 9007199254740991d && Math.rint(((Number) number).doubleValue()) == ((Number) number).doubleValue()) safe.put(key, number); } String retry = data.optString("deviceLimitRetryToken"); if (!retry.isEmpty() && utf8Length(retry) <= 4096) safe.put("deviceLimitRetryToken", retry); out.put("data", safe); } return out; } catch (Exception ignored) { return error("UNSAFE_NATIVE_RESULT", "原生响应无效", 0); } }
    /**
     * True only for a failed result whose code is neither LOCAL_SESSION_REQUIRED nor
     * REFERRAL_UNAVAILABLE and whose status is 401 or whose code is in the listed set; those two
     * exempt codes win even with status 401.
     */
    public static boolean sessionRejected(JSONObject source) { String code = source.optString("code"); return !source.optBoolean("ok") && !code.equals("LOCAL_SESSION_REQUIRED") && !code.equals("REFERRAL_UNAVAILABLE") && (source.optInt("status") == 401 || setOf("SESSION_REQUIRED", "SESSION_REVOKED", "SESSION_INVALID", "SESSION_EXPIRED", "ACCOUNT_DISABLED", "DEVICE_REVOKED", "APP_DEVICE_LOGIN_REMOVED", "APP_DEVICE_SESSION_MISMATCH", "APP_SESSION_NOT_DEVICE_BOUND", "APP_DEVICE_ID_REQUIRED", "ACCOUNT_NOT_FOUND").contains(code)); }
    /**
     * Copies only when the source value is an instance of type, so a missing key (opt gives null)
     * or a wrong type leaves out unchanged; Number.class matches any boxed numeric type.
     */
    public static void copyTypedField(JSONObject source, JSONObject out, String key, Class<?> type) throws JSONException { if (source != null && out != null && type.isInstance(source.opt(key))) out.put(key, source.get(key)); }
    public static boolean paymentUrlAllowed(String value) { if (value == null || value.isEmpty() || utf8Length(value) > PAYMENT_URL_MAX_BYTES) return false; for (int index = 0; index < value.length(); index++) { char ch = value.charAt(index); if (ch <= 0x20 || ch == 0x7F || ch == '\\') return false; } String lower = value.toLowerCase(Locale.ROOT), scheme = null; for (String candidate : safeUrlSchemes) if (lower.startsWith(candidate)) { scheme = candidate; break; } if (scheme == null) return false; String rest = value.substring(scheme.length()); if (rest.isEmpty()) return false; if (scheme.equals("https://") || scheme.equals("http://")) { String authority = rest.split("[/?#]", -1)[0]; if (authority.isEmpty() || authority.contains("@")) return false; String host = authority.startsWith("[") ? authority : authority.split(":", -1)[0]; if (host.isEmpty() || host.equals("[]")) return false; } return true; }
    /**
     * Lists command names in schema insertion order, leaving out install_update.
     */
    public static String[] commands() { return commandArgumentSchemas.keySet().stream().filter(name -> !Arrays.asList("install_update", "pick_local_rule_package").contains(name)).toArray(String[]::new); }
    // Returns null when the request is valid, otherwise an error code.
    public static String validate(String json) { try { if (json.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) return "INVALID_ARGUMENT"; JSONObject root = new JSONObject(json); if (!keysOf(root).equals(setOf("id", "command", "args")) || !(root.opt("id") instanceof String) || !(root.opt("command") instanceof String) || !(root.opt("args") instanceof JSONObject)) return "INVALID_ARGUMENT"; String id = root.getString("id"), command = root.getString("command"); JSONObject args = root.getJSONObject("args"); if (id.isEmpty() || utf8Length(id) > 128 || id.chars().anyMatch(ch -> ch == 0)) return "INVALID_ARGUMENT"; Set<String> allowed = commandArgumentSchemas.get(command); if (allowed == null) return "UNKNOWN_COMMAND"; for (String key : keysOf(args)) { Object value = args.get(key); if (!allowed.contains(key)) return "INVALID_ARGUMENT"; if (setOf("connected", "enabled", "forceLatencyProbe").contains(key)) { if (!(value instanceof Boolean)) return "INVALID_ARGUMENT"; } else if (key.equals("quantity")) { if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 1 || ((Number) value).longValue() > 100) return "INVALID_ARGUMENT"; } else { if (!(value instanceof String)) return "INVALID_ARGUMENT"; String text = (String) value; int max = key.equals("body") ? 16_000 : key.equals("text") || key.equals("url") ? PAYMENT_URL_MAX_BYTES : key.equals("deviceLimitRetryToken") ? 4096 : setOf("password", "newPassword").contains(key) ? 1024 : 512; if (utf8Length(text) > max || text.indexOf(0) >= 0) return "INVALID_ARGUMENT"; } }
    // At this point the JSON parsed within 64 KiB, the root had exactly id, command and args, id
    // was a non-empty NUL-free string of at most 128 bytes, and the command was known. Each
    // argument key was also in its schema with the right type: connected, enabled and
    // forceLatencyProbe Boolean, quantity an Integer or Long from 1 to 100, and all others
    // NUL-free strings within byte limits (body 16000, text and url 16384, deviceLimitRetryToken
    // 4096, passwords 1024, otherwise 512).
    String[] requiredKeys;
    // Required keys are checked here for presence only; rules on their values follow after the
    // switch.
    switch (command) {
            // login and register require email; the rule on password, code or retry token is
            // checked below.
            case "login": case "register": requiredKeys = new String[]{"email"}; break;
            case "confirm_password_reset": requiredKeys = new String[]{"email", "code", "newPassword"}; break;
            case "select_line": case "remove_device": requiredKeys = new String[]{"id"}; break;
            case "support_get": case "support_close": requiredKeys = new String[]{"conversationId"}; break;
            case "support_send": requiredKeys = new String[]{"body", "clientMessageId"}; break;
            case "select_dedicated_grant": requiredKeys = new String[]{"grantId"}; break;
            case "referral_bind": requiredKeys = new String[]{"inviteCode"}; break;
            case "request_register_code": case "request_password_reset": requiredKeys = new String[]{"email"}; break;
            case "set_ai_egress": case "set_country_preference": requiredKeys = new String[]{"countryCode"}; break;
            case "set_auto_update_rules": case "set_start_on_boot": requiredKeys = new String[]{"enabled"}; break;
            case "toggle_vpn": requiredKeys = new String[]{"connected"}; break;
            case "open_external_url": requiredKeys = new String[]{"url"}; break;
            case "set_route_mode": case "set_strategy_mode": requiredKeys = new String[]{"mode"}; break;
            case "copy_to_clipboard": requiredKeys = new String[]{"text"}; break;
            case "app_order_status": requiredKeys = new String[]{"orderId"}; break;
            // select_connection_scope requires mode; grantId is checked against the mode below.
            case "select_connection_scope": requiredKeys = new String[]{"mode"}; break;
            // Commands not listed may send any key from their schema or none at all.
            default: requiredKeys = new String[0]; break;
        } for (String key : requiredKeys) if (!args.has(key)) return "INVALID_ARGUMENT"; boolean passwordOrCode = !args.optString("password").trim().isEmpty() || !args.optString("code").trim().isEmpty(), retryToken = command.equals("login") && !args.optString("deviceLimitRetryToken").isEmpty(); if (setOf("login", "register").contains(command) && (passwordOrCode == retryToken || (!passwordOrCode && !retryToken))) return "INVALID_ARGUMENT"; if (command.equals("referral_bind") && !args.optString("inviteCode").trim().matches("[a-zA-Z0-9_-]{1,80}")) return "INVALID_ARGUMENT"; if (command.equals("open_external_url") && !paymentUrlAllowed(args.optString("url"))) return "INVALID_ARGUMENT";
        // countryCode, trimmed and matched case-insensitively, must be two letters, "auto" or
        // empty. select_connection_scope accepts "standard" with no grantId, or "dedicated" with a
        // grantId of 1–80 chars from the same set; any other mode fails. Route and strategy modes
        // must come from fixed sets. A null return means valid, and any exception, such as
        // malformed JSON, becomes INVALID_ARGUMENT.
        if (command.equals("set_country_preference") && !args.optString("countryCode").trim().matches("(?i)(?:[a-z]{2}|auto|)")) return "INVALID_ARGUMENT"; if (command.equals("select_connection_scope")) { String scopeMode = args.optString("mode"), grantId = args.optString("grantId"); if (scopeMode.equals("standard") ? !grantId.isEmpty() : !(scopeMode.equals("dedicated") && grantId.matches("[A-Za-z0-9_-]{1,80}"))) return "INVALID_ARGUMENT"; } if (command.equals("set_route_mode") && !setOf("rule", "global").contains(args.optString("mode"))) return "INVALID_ARGUMENT"; if (command.equals("set_strategy_mode") && !setOf("selected", "smart", "manual").contains(args.optString("mode"))) return "INVALID_ARGUMENT"; return null; } catch (Exception error) { return "INVALID_ARGUMENT"; } }
}
