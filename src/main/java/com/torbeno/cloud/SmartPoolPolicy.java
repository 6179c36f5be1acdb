/*
 * Builds an immutable set of tuning values for candidate racing, health checks, failure handling,
 * first-connection budgets, feature flags and pool topology, and keeps one process-wide active
 * instance. There are two construction paths. from() range-checks every field of a raw smartPool
 * object and falls back to a built-in default. fromResolvedCore() takes already normalized values
 * as given and only back-fills the first-connection budgets, pool intervals and canary flag from
 * the raw JSON passed with it. Neither path throws to the caller: from() returns defaults() on
 * failure, and fromResolvedCore() returns null so the caller can fall back to from().
 */
package com.torbeno.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能池策略。
 *
 * <p>从云端配置快照的可选字段 {@code smartPool} 读取；缺失或解析失败时使用内置默认值。
 */
final class SmartPoolPolicy {
    private static final String TAG = "SmartPoolPolicy";

    /** core selector 的默认 tag。 */
    static final String DEFAULT_SELECTOR_TAG = "zebralink-smart";
    /** race 测速用的默认 generate_204 地址。 */
    static final String DEFAULT_PROBE_URL = "https://cp.cloudflare.com/generate_204";
    /** 默认 trace 地址。 */
    static final String DEFAULT_TRACE_URL = "https://speed.cloudflare.com/cdn-cgi/trace";
    /** 周期 race 重决议间隔，默认 30 分钟。 */
    static final long DEFAULT_RACE_INTERVAL_MS = 30L * 60L * 1000L;
    /** 候选切换容差，默认 3s。 */
    static final int DEFAULT_RACE_TOLERANCE_MS = 3000;
    /** 健康巡检间隔，默认 20s。 */
    static final long DEFAULT_HEALTH_INTERVAL_MS = 20L * 1000L;
    /** fastRetry：默认 15s。 */
    static final long DEFAULT_FAST_RETRY_MS = 15L * 1000L;
    /** failureThreshold：连续失败多少次标记故障，默认 5 次。 */
    static final int DEFAULT_FAILURE_THRESHOLD = 5;
    /** candidateCooldownMs：故障候选退避时长，默认 60s。 */
    static final long DEFAULT_CANDIDATE_COOLDOWN_MS = 60L * 1000L;
    /** 故障恢复预算，默认 29s。 */
    static final long DEFAULT_RECOVERY_DEADLINE_MS = 29L * 1000L;

    /** 首次建链截止预算，默认 18s。 */
    static final long DEFAULT_INITIAL_CONNECT_DEADLINE_MS = 18L * 1000L;

    /** 首次建链单轮等待上限，默认 7s。 */
    static final long DEFAULT_INITIAL_CONNECT_ATTEMPT_MS = 7L * 1000L;

    /** core selector 的 tag。 */
    final String selectorTag;
    /** race 候选探测地址列表，第一项为主探测点。 */
    final List<String> probeUrls;
    /** trace 地址。 */
    final String traceUrl;
    /** 周期 race 重决议间隔（毫秒）。 */
    final long raceIntervalMs;
    /** 候选切换容差（毫秒）。 */
    final int raceToleranceMs;
    /** 健康巡检间隔（毫秒）。 */
    final long healthIntervalMs;
    /** 巡检间隔抖动百分比（0-50），默认 0。 */
    final int healthJitterPct;
    /** 故障后重试主探测的间隔（毫秒）。 */
    final long fastRetryMs;
    /** 连续失败多少次标记故障。 */
    final int failureThreshold;
    /** 故障候选退避时长（毫秒）。 */
    final long candidateCooldownMs;
    /** 故障恢复预算（毫秒）。 */
    final long recoveryDeadlineMs;
    /** 首次建链截止预算（毫秒）。 */
    final long initialConnectDeadlineMs;
    /** 首次建链单轮等待上限（毫秒）。 */
    final long initialConnectAttemptMs;
    /** 服务端排序开关。 */
    final boolean serverRanking;
    /** 是否上报故障。 */
    final boolean reportFailures;
    /** 是否上报流量。 */
    final boolean reportTraffic;
    /** 是否上报流量域名。 */
    final boolean reportTrafficDomains;
    /** zebraCore canary 开关；默认 false。 */
    final boolean zebraCoreCanary;
    /** 服务端下发的 pool 拓扑；空列表表示没有有效的 pool。 */
    final List<Pool> pools;
    /** 原始策略 JSON；默认策略为空串。 */
    final String rawJson;
    /** 服务端 policy id。 */
    final String policyId;

    /**
     * Validating constructor used by from(). Each numeric field is read with a sentinel fallback
     * (0 or -1) that lies outside its allowed range. A missing key, an unparseable value or an
     * out-of-range value therefore all become the built-in default. For example, raceIntervalMs
     * 30000 is below the 60000 minimum and becomes 30 minutes, while 120000 is kept.
     */
    private SmartPoolPolicy(JSONObject obj) {
        rawJson = obj == null ? "" : obj.toString();
        selectorTag = nonEmpty(obj.optString("selectorTag"), DEFAULT_SELECTOR_TAG);
        probeUrls = readProbeUrls(obj);
        traceUrl = httpsOrDefault(obj.optString("traceUrl"), DEFAULT_TRACE_URL);
        raceIntervalMs = inRangeOrDefault(obj.optLong("raceIntervalMs", 0L), 60_000L, 86_400_000L, DEFAULT_RACE_INTERVAL_MS);
        // The sentinel here is -1 because 0 is a valid tolerance; the jitter and cooldown reads
        // below use -1 for the same reason.
        raceToleranceMs = (int) inRangeOrDefault(obj.optLong("raceToleranceMs", -1L), 0L, 10_000L, DEFAULT_RACE_TOLERANCE_MS);
        healthIntervalMs = inRangeOrDefault(obj.optLong("healthIntervalMs", 0L), 1_000L, 300_000L, DEFAULT_HEALTH_INTERVAL_MS);
        // Unlike the other values, the fallback is 0, so a missing or out-of-range jitter turns
        // jitter off.
        healthJitterPct = (int) inRangeOrDefault(obj.optLong("healthJitterPct", -1L), 0L, 50L, 0L);
        fastRetryMs = inRangeOrDefault(obj.optLong("fastRetryMs", 0L), 100L, 60_000L, DEFAULT_FAST_RETRY_MS);
        failureThreshold = (int) inRangeOrDefault(obj.optLong("failureThreshold", 0L), 1L, 10L, DEFAULT_FAILURE_THRESHOLD);
        candidateCooldownMs = inRangeOrDefault(obj.optLong("candidateCooldownMs", -1L), 0L, 3_600_000L, DEFAULT_CANDIDATE_COOLDOWN_MS);
        recoveryDeadlineMs = inRangeOrDefault(obj.optLong("recoveryDeadlineMs", 0L), 5_000L, 120_000L,
                DEFAULT_RECOVERY_DEADLINE_MS);
        initialConnectDeadlineMs = inRangeOrDefault(obj.optLong("initialConnectDeadlineMs", 0L), 3_000L, 19_000L,
                DEFAULT_INITIAL_CONNECT_DEADLINE_MS);
        initialConnectAttemptMs = inRangeOrDefault(obj.optLong("initialConnectAttemptMs", 0L), 1_500L, 15_000L,
                DEFAULT_INITIAL_CONNECT_ATTEMPT_MS);
        // With no features object, reportFailures is on and every other flag is off, the same as
        // the no-argument constructor.
        JSONObject features = obj.optJSONObject("features");
        serverRanking = features != null && features.optBoolean("serverRanking", false);
        reportFailures = features == null || features.optBoolean("reportFailures", true);
        reportTraffic = features != null && features.optBoolean("reportTraffic", false);
        reportTrafficDomains = features != null && features.optBoolean("reportTrafficDomains", false);
        zebraCoreCanary = features != null && features.optBoolean("zebraCoreCanary", false);
        // policyId is trimmed and becomes the empty string when missing or blank.
        policyId = nonEmpty(obj.optString("policyId"), "");
        // The already validated raceToleranceMs is the fallback per-pool tolerance, so this
        // assignment has to stay after raceToleranceMs is set.
        pools = readPools(obj, raceToleranceMs);
    }

    /** 内置默认值。 */
    private SmartPoolPolicy() {
        // Mirrors the values the parsing constructors fall back to, with an empty raw JSON and no
        // pools; this is also the initial active policy.
        selectorTag = DEFAULT_SELECTOR_TAG;
        probeUrls = Collections.singletonList(DEFAULT_PROBE_URL);
        traceUrl = DEFAULT_TRACE_URL;
        raceIntervalMs = DEFAULT_RACE_INTERVAL_MS;
        raceToleranceMs = DEFAULT_RACE_TOLERANCE_MS;
        healthIntervalMs = DEFAULT_HEALTH_INTERVAL_MS;
        healthJitterPct = 0;
        fastRetryMs = DEFAULT_FAST_RETRY_MS;
        failureThreshold = DEFAULT_FAILURE_THRESHOLD;
        candidateCooldownMs = DEFAULT_CANDIDATE_COOLDOWN_MS;
        recoveryDeadlineMs = DEFAULT_RECOVERY_DEADLINE_MS;
        initialConnectDeadlineMs = DEFAULT_INITIAL_CONNECT_DEADLINE_MS;
        initialConnectAttemptMs = DEFAULT_INITIAL_CONNECT_ATTEMPT_MS;
        serverRanking = false;
        reportFailures = true;
        reportTraffic = false;
        reportTrafficDomains = false;
        zebraCoreCanary = false;
        rawJson = "";
        policyId = "";
        pools = Collections.emptyList();
    }

    static SmartPoolPolicy defaults() {
        // Returns a fresh instance on every call, not the shared active one.
        return new SmartPoolPolicy();
    }

    /**
     * 从 core 归一化结果构建策略，不带原始策略 JSON。
     */
    static SmartPoolPolicy fromResolvedCore(String resolvedJson) {
        // With an empty raw JSON nothing is back-filled: the first-connection budgets take their
        // defaults, pool intervals stay as resolved, and the canary flag is false.
        return fromResolvedCore(resolvedJson, "");
    }

    /**
     * 从 core 归一化结果构造实际生效策略。
     *
     * <p>空串或解析失败返回 null，调用方据此回落本地 {@link #from(JSONObject)} 解析。</p>
     */
    static SmartPoolPolicy fromResolvedCore(String resolvedJson, String pendingRawJson) {
        // Null, empty or whitespace-only input yields null without attempting a parse.
        if (resolvedJson == null || resolvedJson.trim().isEmpty()) {
            return null;
        }
        try {
            // The boolean argument only selects the non-validating constructor overload; its value
            // is never read.
            return new SmartPoolPolicy(new JSONObject(resolvedJson), true, pendingRawJson);
        } catch (Throwable throwable) {
            Log.w(TAG, "core 归一化结果解析失败，回落本地解析", throwable);
            return null;
        }
    }

    /**
     * Non-validating constructor for core output. Numbers are taken as given, with defaults used
     * only when a key is absent. Feature flags are read from top-level keys rather than a features
     * object. The probe list comes from probeUrls and primaryProbeUrl instead of raceProbeUrls and
     * raceProbeUrl.
     */
    private SmartPoolPolicy(JSONObject obj, boolean ignoredResolvedMarker, String pendingRawJson) {
        // core 结果已归一化，这里直接取值；缺失的首次建链预算和池级间隔从原始 smartPool 补读。
        rawJson = pendingRawJson == null ? "" : pendingRawJson;
        selectorTag = nonEmpty(obj.optString("selectorTag"), DEFAULT_SELECTOR_TAG);
        probeUrls = readResolvedProbeUrls(obj);
        traceUrl = httpsOrDefault(obj.optString("traceUrl"), DEFAULT_TRACE_URL);
        raceIntervalMs = obj.optLong("raceIntervalMs", DEFAULT_RACE_INTERVAL_MS);
        raceToleranceMs = (int) obj.optLong("raceToleranceMs", DEFAULT_RACE_TOLERANCE_MS);
        healthIntervalMs = obj.optLong("healthIntervalMs", DEFAULT_HEALTH_INTERVAL_MS);
        healthJitterPct = (int) obj.optLong("healthJitterPct", 0L);
        fastRetryMs = obj.optLong("fastRetryMs", DEFAULT_FAST_RETRY_MS);
        failureThreshold = (int) obj.optLong("failureThreshold", DEFAULT_FAILURE_THRESHOLD);
        candidateCooldownMs = obj.optLong("candidateCooldownMs", DEFAULT_CANDIDATE_COOLDOWN_MS);
        recoveryDeadlineMs = obj.optLong("recoveryDeadlineMs", DEFAULT_RECOVERY_DEADLINE_MS);
        // The pending raw JSON is parsed as a smartPool object itself, so its fields are read at
        // its top level; the result is null when the string is empty or unparseable.
        JSONObject pendingObj = smartPool(pendingRawJson);
        // A value present in the core result wins as is. Otherwise the raw value is range-checked
        // exactly as in the validating constructor: a raw 25000 exceeds 19000 and yields 18000,
        // and no raw object yields 18000 as well.
        initialConnectDeadlineMs = obj.has("initialConnectDeadlineMs")
                ? obj.optLong("initialConnectDeadlineMs", DEFAULT_INITIAL_CONNECT_DEADLINE_MS)
                : inRangeOrDefault(pendingObj == null ? 0L : pendingObj.optLong("initialConnectDeadlineMs", 0L),
                3_000L, 19_000L, DEFAULT_INITIAL_CONNECT_DEADLINE_MS);
        initialConnectAttemptMs = obj.has("initialConnectAttemptMs")
                ? obj.optLong("initialConnectAttemptMs", DEFAULT_INITIAL_CONNECT_ATTEMPT_MS)
                : inRangeOrDefault(pendingObj == null ? 0L : pendingObj.optLong("initialConnectAttemptMs", 0L),
                1_500L, 15_000L, DEFAULT_INITIAL_CONNECT_ATTEMPT_MS);
        serverRanking = obj.optBoolean("serverRanking", false);
        reportFailures = obj.optBoolean("reportFailures", true);
        reportTraffic = obj.optBoolean("reportTraffic", false);
        reportTrafficDomains = obj.optBoolean("reportTrafficDomains", false);
        // The canary flag is never taken from the core result, only from the raw features object,
        // so it is false whenever no raw JSON is supplied.
        JSONObject rawFeatures = pendingObj == null ? null : pendingObj.optJSONObject("features");
        zebraCoreCanary = rawFeatures != null && rawFeatures.optBoolean("zebraCoreCanary", false);
        policyId = nonEmpty(obj.optString("policyId"), "");
        // Pools are first read from the core result, then any unset pool interval is filled from
        // the raw pools with the same tag.
        pools = mergeRawPoolIntervals(readPools(obj, raceToleranceMs), pendingObj);
    }

    /** 读取 core 输出的有序 probeUrls（[0] = 主探测点）；空时回落 DEFAULT_PROBE_URL。 */
    private static List<String> readResolvedProbeUrls(JSONObject obj) {
        // Keeps only trimmed https entries and drops repeats, keeping first-seen order so the
        // first valid entry stays the primary probe.
        List<String> urls = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("probeUrls");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String url = httpsOrDefault(arr.optString(i), null);
                if (url != null && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        }
        // If no usable list entry exists, a valid primaryProbeUrl is used, else the default, so
        // the list always has at least one element.
        if (urls.isEmpty()) {
            String primary = httpsOrDefault(obj.optString("primaryProbeUrl"), null);
            urls.add(primary != null ? primary : DEFAULT_PROBE_URL);
        }
        return Collections.unmodifiableList(urls);
    }
    /** 当前生效策略；未设置时为默认值。 */
    private static volatile SmartPoolPolicy active = new SmartPoolPolicy();

    /**
     * A null argument is ignored, so active() never returns null; the field is volatile, so other
     * threads see the new reference.
     */
    static void setActive(SmartPoolPolicy policy) {
        if (policy != null) {
            active = policy;
        }
    }

    static SmartPoolPolicy active() {
        return active;
    }

    /**
     * 从配置快照 JSON 读取 smartPool；缺失、类型错误或字段越界时回落默认值，绝不抛出。
     */
    static SmartPoolPolicy from(JSONObject payload) {
        // A missing payload and a payload without a smartPool object both give the defaults.
        if (payload == null) {
            return defaults();
        }
        JSONObject obj = payload.optJSONObject("smartPool");
        if (obj == null) {
            return defaults();
        }
        try {
            // Any exception or error raised while building is logged and replaced by the defaults.
            return new SmartPoolPolicy(obj);
        } catch (Throwable throwable) {
            Log.w(TAG, "smartPool 解析失败，回落默认策略", throwable);
            return defaults();
        }
    }

    /** 在基线上叠加 ±pct% 抖动；pct<=0 或基线<=0 时返回基线本身。 */
    long jitter(long baseMs, int pct) {
        // The factor is uniform in [1 - pct/100, 1 + pct/100). For example, base 20000 with pct 10
        // gives roughly 18000 to 22000 ms. The result is floored at 1 ms so a factor near zero
        // never yields a zero delay.
        if (pct <= 0 || baseMs <= 0) {
            return baseMs;
        }
        double factor = 1.0 + ((Math.random() * 2.0 - 1.0) * pct / 100.0);
        return Math.max(1L, (long) (baseMs * factor));
    }

    /** 下一次健康巡检的延迟（带抖动）。 */
    long nextHealthDelayMs() {
        // Call this for each scheduled check; each call draws a new random delay.
        return jitter(healthIntervalMs, healthJitterPct);
    }

    /** 主 race 探测地址。 */
    String primaryProbeUrl() {
        // Returns the first entry of probeUrls, or the default probe URL if the list is empty.
        return probeUrls.isEmpty() ? DEFAULT_PROBE_URL : probeUrls.get(0);
    }

    /** 服务端下发的单个 selector 池。 */
    static final class Pool {
        /**
         * readPools keeps tag trimmed, non-empty and unique within the list.
         */
        final String tag;
        /**
         * Non-empty, trimmed and free of repeats; pools without candidates are dropped.
         */
        final List<String> candidateIds;
        final List<String> ruleSets;
        /**
         * Between 0 and 10000 ms; otherwise it is the policy-wide raceToleranceMs.
         */
        final int toleranceMs;
        /** 池级测速间隔（ms），<=0 表示未设置。 */
        final int intervalMs;
        /**
         * At most one pool in a list from readPools has this set, and that list is kept only if
         * one does.
         */
        final boolean isDefault;

        /**
         * The lists are stored as passed, without copying.
         */
        Pool(String tag, List<String> candidateIds, List<String> ruleSets, int toleranceMs, int intervalMs, boolean isDefault) {
            this.tag = tag;
            this.candidateIds = candidateIds;
            this.ruleSets = ruleSets;
            this.toleranceMs = toleranceMs;
            this.intervalMs = intervalMs;
            this.isDefault = isDefault;
        }
    }

    /** 读取服务端下发的 pools；缺失或没有默认池时返回空。 */
    private static List<Pool> readPools(JSONObject obj, int defaultToleranceMs) {
        // Returns an empty list for a missing or empty array.
        JSONArray arr = obj.optJSONArray("pools");
        if (arr == null || arr.length() == 0) {
            return Collections.emptyList();
        }
        List<Pool> result = new ArrayList<>();
        Set<String> usedTags = new HashSet<>();
        boolean defaultUsed = false;
        for (int i = 0; i < arr.length(); i++) {
            // Array entries that are not objects are skipped.
            JSONObject po = arr.optJSONObject(i);
            if (po == null) {
                continue;
            }
            String tag = po.optString("tag", "").trim();
            // The tag is recorded before the candidates are checked. A first entry with this tag
            // that has no candidates still blocks any later entry with the same tag.
            if (tag.isEmpty() || !usedTags.add(tag)) {
                continue;
            }
            List<String> candidateIds = readStringList(po.optJSONArray("candidateIds"));
            if (candidateIds.isEmpty()) {
                continue;
            }
            List<String> ruleSets = readStringList(po.optJSONArray("ruleSets"));
            // The fallback is the caller's tolerance, so an out-of-range per-pool value inherits
            // the policy value, e.g. 20000 becomes 3000 under the defaults.
            int tolerance = (int) inRangeOrDefault(po.optLong("toleranceMs", -1L), 0L, 10_000L, defaultToleranceMs);
            int intervalMs = readPoolIntervalMs(po);
            // Only the first pool flagged as default keeps the flag; later flagged pools are still
            // added, as non-default pools.
            boolean isDefault = po.optBoolean("default", false) && !defaultUsed;
            if (isDefault) {
                defaultUsed = true;
            }
            result.add(new Pool(tag, candidateIds, ruleSets, tolerance, intervalMs, isDefault));
        }
        if (!defaultUsed) {
            // 没有默认池时整个拓扑视为无效。
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(result);
    }

    private static int readPoolIntervalMs(JSONObject po) {
        // Returns 0 for "unset" when the value is missing or outside 30000 to 1800000; for
        // example, 10000 gives 0.
        return (int) inRangeOrDefault(po.optLong("intervalMs", 0L), 30_000L, 1_800_000L, 0L);
    }

    private static JSONObject smartPool(String rawJson) {
        // Returns null for blank or unparseable input, so callers only need a null check.
        if (rawJson == null || rawJson.trim().isEmpty()) return null;
        try { return new JSONObject(rawJson); } catch (Throwable ignored) { return null; }
    }

    /** 用原始策略里的池级间隔补齐 core 结果中未设置的间隔。 */
    private static List<Pool> mergeRawPoolIntervals(List<Pool> resolved, JSONObject rawPolicy) {
        // The resolved list is returned unchanged when it is empty, when there is no raw object,
        // or when the raw object has no pools array.
        if (resolved.isEmpty() || rawPolicy == null) return resolved;
        JSONArray rawPools = rawPolicy.optJSONArray("pools");
        if (rawPools == null) return resolved;
        // The first raw pool with each tag wins, and its interval may be 0 if out of range.
        Map<String, Integer> intervals = new HashMap<>();
        for (int index = 0; index < rawPools.length(); index++) {
            JSONObject pool = rawPools.optJSONObject(index);
            if (pool == null) continue;
            String tag = pool.optString("tag", "").trim();
            if (!tag.isEmpty() && !intervals.containsKey(tag)) intervals.put(tag, readPoolIntervalMs(pool));
        }
        List<Pool> result = new ArrayList<>();
        for (Pool pool : resolved) {
            Integer rawInterval = intervals.get(pool.tag);
            // A pool is rebuilt only when its resolved interval is unset and the raw one is
            // positive. For example, resolved 0 and raw 60000 gives a copy with 60000; a resolved
            // 45000 is kept whatever the raw value.
            result.add(pool.intervalMs <= 0 && rawInterval != null && rawInterval > 0
                    ? new Pool(pool.tag, pool.candidateIds, pool.ruleSets,
                    pool.toleranceMs, rawInterval, pool.isDefault)
                    : pool);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Trims each element, skips blanks and repeats while keeping order, and returns an empty
     * mutable list for a null array.
     */
    private static List<String> readStringList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            String value = arr.optString(i, "").trim();
            if (!value.isEmpty() && !out.contains(value)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Tries the raceProbeUrls array first, then the single raceProbeUrl, then the default, so at
     * least one URL is always returned.
     */
    private static List<String> readProbeUrls(JSONObject obj) {
        List<String> urls = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("raceProbeUrls");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String url = httpsOrDefault(arr.optString(i), null);
                if (url != null && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        }
        if (urls.isEmpty()) {
            String single = httpsOrDefault(obj.optString("raceProbeUrl"), null);
            urls.add(single != null ? single : DEFAULT_PROBE_URL);
        }
        return Collections.unmodifiableList(urls);
    }

    private static String httpsOrDefault(String value, String def) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.startsWith("https://") && trimmed.length() > "https://".length()) {
            return trimmed;
        }
        return def;
    }

    /**
     * Returns def for null, empty or whitespace-only input, otherwise the trimmed value.
     */
    private static String nonEmpty(String value, String def) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? def : trimmed;
    }

    /**
     * Both bounds are inclusive. For example, (10, 1, 10, 5) gives 10 and (0, 1, 10, 5) gives 5.
     */
    private static long inRangeOrDefault(long value, long min, long max, long def) {
        return value < min || value > max ? def : value;
    }
}
