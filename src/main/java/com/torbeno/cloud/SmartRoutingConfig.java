/*
 * Turns a JSON routing object into fixed settings for probing, racing, health checks and pool
 * selection, and the no-argument constructor supplies every default. The JSONObject constructor
 * range-checks each number through inRangeOrDefault. The (raw, routing) constructor takes routing
 * values as given and consults the parsed raw text only for the connect deadline, the connect
 * attempt, features and pool intervals. Both call parsePools, and the static helpers hold all the
 * trimming, https and range rules. sharedInstance holds the current instance and starts with the
 * defaults.
 */
package com.torbeno.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable view of the smart-routing settings. */
public final class SmartRoutingConfig {
    /**
     * Volatile so a newly assigned config is seen by other threads; since every field is final,
     * readers need no lock.
     */
    public static volatile SmartRoutingConfig sharedInstance = new SmartRoutingConfig();

    /**
     * Holds routing.toString() in the one-argument constructor, the caller's raw text in the
     * two-argument one, and empty for the defaults.
     */
    public final String rawJson;
    public final String selectorTag;
    /**
     * Unmodifiable and never empty: each constructor falls back to the default probe URL when no
     * valid https entry remains.
     */
    public final List probeUrls;
    public final String traceUrl;
    public final int raceToleranceMs;
    public final long healthIntervalMs;
    public final int healthJitterPct;
    public final int failureThreshold;
    public final long candidateCooldownMs;
    public final long recoveryDeadlineMs;
    public final long initialConnectDeadlineMs;
    public final boolean reportFailures;
    public final String policyId;

    public SmartRoutingConfig() {
        rawJson = "";
        selectorTag = "zebralink-smart";
        probeUrls = Collections.singletonList(
                "https://cp.cloudflare.com/generate_204");
        traceUrl = "https://speed.cloudflare.com/cdn-cgi/trace";
        raceToleranceMs = 3000;
        healthIntervalMs = 20000L;
        healthJitterPct = 0;
        failureThreshold = 5;
        candidateCooldownMs = 60000L;
        recoveryDeadlineMs = 29000L;
        initialConnectDeadlineMs = 18000L;
        reportFailures = true;
        policyId = "";
    }

    /**
     * Every number is range-checked through inRangeOrDefault; a missing or out-of-range key takes the
     * same default as the no-argument constructor.
     */
    public SmartRoutingConfig(JSONObject routing) {
        rawJson = routing.toString();
        selectorTag = nonBlankOrDefault(
                routing.optString("selectorTag"), "zebralink-smart");

        ArrayList probes = new ArrayList();
        JSONArray raceProbes = routing.optJSONArray("raceProbeUrls");
        if (raceProbes != null) {
            for (int i = 0; i < raceProbes.length(); i++) {
                String url = httpsUrlOrDefault(raceProbes.optString(i), null);
                if (url != null && !probes.contains(url)) probes.add(url);
            }
        }
        if (probes.isEmpty()) {
            String legacy = httpsUrlOrDefault(routing.optString("raceProbeUrl"), null);
            probes.add(legacy == null
                    ? "https://cp.cloudflare.com/generate_204" : legacy);
        }
        probeUrls = Collections.unmodifiableList(probes);
        traceUrl = httpsUrlOrDefault(routing.optString("traceUrl"),
                "https://speed.cloudflare.com/cdn-cgi/trace");

        long interval = routing.optLong("raceIntervalMs", 0);
        /* raceIntervalMs is read but not used; each pool carries its own
         * intervalMs. */
        raceToleranceMs = (int) inRangeOrDefault(
                routing.optLong("raceToleranceMs", -1), 0L, 10000L, 3000L);
        // Each missing key defaults to a value just outside its range. raceToleranceMs and
        // healthJitterPct read -1 because 0 is valid for them, so an absent key gives 3000 and 0
        // instead of a configured zero. healthIntervalMs reads 0, below its 1000 minimum, giving
        // 20000.
        healthIntervalMs = inRangeOrDefault(routing.optLong("healthIntervalMs", 0), 1000L, 300000L, 20000L);
        healthJitterPct = (int) inRangeOrDefault(routing.optLong("healthJitterPct", -1), 0L, 50L, 0L);
        long fast = routing.optLong("fastRetryMs", 0);
        /* fastRetryMs is read but not used; healthIntervalMs is the only
         * cadence. */
        failureThreshold = (int) inRangeOrDefault(
                routing.optLong("failureThreshold", 0), 1L, 10L, 5L);
        // The default is -1 again because a zero cooldown is allowed; one hour is the ceiling.
        candidateCooldownMs = inRangeOrDefault(
                routing.optLong("candidateCooldownMs", -1), 0L, 3600000L, 60000L);
        recoveryDeadlineMs = inRangeOrDefault(
                routing.optLong("recoveryDeadlineMs", 0), 5000L, 120000L, 29000L);
        // The deadline must lie in 3000–19000 ms, so a configured 25000 falls back to 18000, not
        // 19000.
        initialConnectDeadlineMs = inRangeOrDefault(
                routing.optLong("initialConnectDeadlineMs", 0),
                3000L, 19000L, 18000L);
        long attempt = routing.optLong("initialConnectAttemptMs", 0);
        JSONObject features = routing.optJSONObject("features");
        boolean serverRanking = features != null
                && features.optBoolean("serverRanking", false) && false;
        // Failure reporting stays on when features is absent or omits the flag; only a false value
        // turns it off.
        reportFailures = features == null
                || features.optBoolean("reportFailures", true);
        boolean reportTraffic = features != null
                && features.optBoolean("reportTraffic", false) && false;
        boolean reportTrafficDomains = features != null
                && features.optBoolean("reportTrafficDomains", false) && false;
        boolean zebraCoreCanary = features != null
                && features.optBoolean("zebraCoreCanary", false) && false;
        policyId = nonBlankOrDefault(routing.optString("policyId"), "");
        parsePools(routing, raceToleranceMs);
    }

    /**
     * Reads probes from "probeUrls" and "primaryProbeUrl" instead of the race keys, and takes each
     * timing and threshold from routing as given. Only the connect deadline is range-checked, and
     * only when it comes from raw.
     */
    public SmartRoutingConfig(String raw, JSONObject routing) {
        rawJson = raw;
        selectorTag = nonBlankOrDefault(
                routing.optString("selectorTag"), "zebralink-smart");

        ArrayList probes = new ArrayList();
        JSONArray configuredProbes = routing.optJSONArray("probeUrls");
        if (configuredProbes != null) {
            for (int i = 0; i < configuredProbes.length(); i++) {
                String url = httpsUrlOrDefault(configuredProbes.optString(i), null);
                if (url != null && !probes.contains(url)) probes.add(url);
            }
        }
        if (probes.isEmpty()) {
            String primary = httpsUrlOrDefault(
                    routing.optString("primaryProbeUrl"), null);
            probes.add(primary == null
                    ? "https://cp.cloudflare.com/generate_204" : primary);
        }
        probeUrls = Collections.unmodifiableList(probes);
        traceUrl = httpsUrlOrDefault(routing.optString("traceUrl"),
                "https://speed.cloudflare.com/cdn-cgi/trace");

        long raceIntervalMs = routing.optLong("raceIntervalMs", 1_800_000L);
        raceToleranceMs = (int) routing.optLong("raceToleranceMs", 3000L);
        healthIntervalMs = routing.optLong("healthIntervalMs", 20_000L);
        healthJitterPct = (int) routing.optLong("healthJitterPct", 0L);
        long fastRetryMs = routing.optLong("fastRetryMs", 15_000L);
        failureThreshold = (int) routing.optLong("failureThreshold", 5L);
        candidateCooldownMs = routing.optLong("candidateCooldownMs", 60_000L);
        recoveryDeadlineMs = routing.optLong("recoveryDeadlineMs", 29_000L);
        // The raw config supplies values the routing object lacks.
        JSONObject root;
        // Blank or unparsable raw text leaves root null, and each root lookup below then yields
        // its zero default.
        if (!raw.trim().isEmpty()) {
            try {
                root = new JSONObject(raw);
            } catch (Throwable e) {
                root = null;
            }
        } else {
            root = null;
        }
        // A key present in routing wins unchecked. Otherwise raw's value is range-checked, so a
        // missing root or key reads 0 and becomes 18000, while a raw 12000 is kept.
        initialConnectDeadlineMs = routing.has("initialConnectDeadlineMs")
                ? routing.optLong("initialConnectDeadlineMs", 18_000L)
                : inRangeOrDefault(root == null
                        ? 0L : root.optLong("initialConnectDeadlineMs", 0L),
                        3000L, 19000L, 18000L);
        // Same precedence as the deadline, without a range check; with no root the result is 0.
        long initialConnectAttemptMs = routing.has("initialConnectAttemptMs")
                ? routing.optLong("initialConnectAttemptMs", 7_000L)
                : root == null ? 0L : root.optLong("initialConnectAttemptMs", 0L);

        boolean serverRankingEnabled = routing.optBoolean("serverRanking", false);
        // Read straight from routing here, not from a nested features object as in the other
        // constructor.
        reportFailures = routing.optBoolean("reportFailures", true);
        boolean reportTraffic = routing.optBoolean("reportTraffic", false);
        boolean reportTrafficDomains = routing.optBoolean("reportTrafficDomains", false);
        // The canary flag is the only one taken from raw's features object.
        final JSONObject features = root == null ? null : root.optJSONObject("features");
        boolean canaryEnabled = features != null
                && features.optBoolean("zebraCoreCanary", false);

        policyId = nonBlankOrDefault(routing.optString("policyId"), "");
        final List parsedPools = parsePools(routing, raceToleranceMs);
        // Runs only when raw parsed and parsePools found a default pool, since parsePools returns
        // an empty list otherwise.
        if (!parsedPools.isEmpty() && root != null) {
            final JSONArray rawPools = root.optJSONArray("pools");
            if (rawPools != null) {
                // The first entry for each tag wins. An interval outside 30000–1800000 ms is
                // stored as 0, which leaves the matching pool unchanged below.
                final HashMap<String, Integer> intervals = new HashMap<>();
                for (int i = 0; i < rawPools.length(); i++) {
                    final JSONObject entry = rawPools.optJSONObject(i);
                    if (entry == null) continue;
                    final String tag = entry.optString("tag", "").trim();
                    if (tag.isEmpty() || intervals.containsKey(tag)) continue;
                    intervals.put(tag, (int) inRangeOrDefault(
                            entry.optLong("intervalMs", 0L), 30000L, 1800000L, 0L));
                }
                // Pools without their own interval take the raw config's one;
                // the resulting list is not kept.
                final ArrayList tuned = new ArrayList();
                for (SmartPoolPolicy.Pool pool : (List<SmartPoolPolicy.Pool>) parsedPools) {
                    final Integer interval = intervals.get(pool.tag);
                    // A pool is replaced only when its own interval is unset and raw supplies a
                    // positive one; every other field is copied as is.
                    tuned.add(pool.intervalMs <= 0 && interval != null && interval > 0
                            ? new SmartPoolPolicy.Pool(pool.tag, pool.candidateIds, pool.ruleSets,
                                    pool.toleranceMs, interval, pool.isDefault) : pool);
                }
                Collections.unmodifiableList(tuned);
            }
        }
    }

    /**
     * Out-of-range values take the fallback rather than the nearest bound: inRangeOrDefault(500, 1000,
     * 300000, 20000) returns 20000, not 1000.
     */
    public static long inRangeOrDefault(
            long value, long min, long max, long fallback) {
        return value >= min && value <= max ? value : fallback;
    }

    public static String httpsUrlOrDefault(String value, String fallback) {
        final String trimmed = value == null ? "" : value.trim();
        return trimmed.startsWith("https://") && trimmed.length() > 8
                ? trimmed : fallback;
    }

    /**
     * Returns the trimmed value, or fallback when it is null or only whitespace.
     */
    public static String nonBlankOrDefault(String value, String fallback) {
        final String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /** Parses the pools; returns an empty list when none is marked default. */
    public static List parsePools(
            JSONObject root, int defaultToleranceMs) {
        final JSONArray rawPools = root.optJSONArray("pools");
        if (rawPools == null || rawPools.length() == 0) return Collections.emptyList();
        final ArrayList parsed = new ArrayList();
        final HashSet seen = new HashSet();
        boolean hasDefault = false;
        for (int i = 0; i < rawPools.length(); i++) {
            final JSONObject object = rawPools.optJSONObject(i);
            if (object == null) continue;
            final String tag = object.optString("tag", "").trim();
            // seen.add runs before the candidate check, so an entry later dropped for empty
            // candidateIds still claims its tag, and a later entry with that tag is skipped.
            if (tag.isEmpty() || !seen.add(tag)) continue;
            final List candidateIds =
                    parseStringList(object.optJSONArray("candidateIds"));
            if (candidateIds.isEmpty()) continue;
            // Only the first pool marked default keeps the flag; later ones are added as
            // non-default, so the list holds at most one default.
            boolean isDefault = object.optBoolean("default", false)
                    && !hasDefault;
            hasDefault |= isDefault;
            // toleranceMs reads -1 when missing, so it falls back to defaultToleranceMs even
            // though 0 is valid. An intervalMs outside 30000–1800000 becomes 0, which the
            // two-argument constructor treats as unset.
            parsed.add(new SmartPoolPolicy.Pool(tag, candidateIds,
                    parseStringList(object.optJSONArray("ruleSets")),
                    (int) inRangeOrDefault(
                            object.optLong("toleranceMs", -1L),
                            0L, 10000L, defaultToleranceMs),
                    (int) inRangeOrDefault(object.optLong("intervalMs", 0L),
                            30000L, 1800000L, 0L),
                    isDefault));
        }
        if (!hasDefault) return Collections.emptyList();
        return Collections.unmodifiableList(parsed);
    }

    /**
     * Trims each entry, drops blanks and repeats, and keeps first-seen order; a null array yields
     * an empty, still mutable list.
     */
    public static ArrayList parseStringList(JSONArray rawList) {
        final ArrayList values = new ArrayList();
        if (rawList == null) return values;
        for (int i = 0; i < rawList.length(); i++) {
            final String value = rawList.optString(i, "").trim();
            if (!value.isEmpty() && !values.contains(value)) values.add(value);
        }
        return values;
    }
}
