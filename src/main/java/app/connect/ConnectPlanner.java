/*
 * Works out which connection line to use, whether connecting is allowed, and what to put in a
 * connect Intent, from a SharedPreferences store and a JSON config. The (SharedPreferences,
 * JSONObject) constructor sets up that mode. selectLine then fills selectedLineId, autoSelected
 * and uriProfile, and putRouteExtras reads them, so selectLine should run first. The two snapshot
 * constructors instead merge optional overrides into a flag list and flatten it into a
 * name-to-value map, which they store in selectedLineId. The static helpers do the JSON checks
 * shared by the instance methods: dedicated-mode detection, country matching and candidate text
 * building.
 */
package app.connect;

import common.FrozenCollection;
import common.FrozenIterator;
import common.FrozenList;
import common.FrozenListBuilder;
import common.FrozenMapBuilder;
import common.LatencyResult;
import common.PackedList;
import common.PendingRequest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.internal.measurement.F6;
import com.google.android.gms.internal.measurement.H7;
import com.google.android.gms.internal.measurement.J6;
import com.google.android.gms.internal.measurement.J7;
import com.google.android.gms.internal.measurement.L7;
import com.google.android.gms.internal.measurement.M6;
import com.google.android.gms.internal.measurement.N6;
import com.google.android.gms.internal.measurement.O6;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

import util.SafeParcelWriter;

/**
 * 根据 prefs + config 计算选中线路 / uriProfile / 可连接状态。
 */
public final class ConnectPlanner {
    /**
     * Query methods cast this to SharedPreferences; the snapshot constructors store other values
     * here.
     */
    public Object prefs;
    /**
     * Read as a JSONObject by the query methods; a null config is tolerated by
     * getConnectionObject, isDedicated, isConnectable and getUnavailableReason.
     */
    public Object config;
    /**
     * Line id chosen by selectLine, or "" when no line is usable; the snapshot constructors store
     * their built flag map here instead.
     */
    public Object selectedLineId;
    /**
     * True when selectLine picked the line itself, false when a manual choice was honored or there
     * were no lines.
     */
    public boolean autoSelected;
    /**
     * Raw "uriProfile" text from the connection object; its first non-blank line is the fallback
     * connect URI in putRouteExtras.
     */
    public Object uriProfile;

    /**
     * Builds the flag map from a stored flag list plus optional overrides; overrides replace
     * matching stored entries, and leftover overrides are appended as new entries.
     */
    public ConnectPlanner(O6 snapshot, H7 context) {
        this.autoSelected = true;
        N6 storedFlags = snapshot.a;
        J6 payload = snapshot.b;
        if (storedFlags.a_3.isEmpty()) {
            J6.B().equals(payload);
        }
        this.prefs = payload.u();
        this.config = payload.v();
        Map overrides;
        // A zero count is treated the same as having no override map at all.
        if (payload.y() == 0) {
            overrides = null;
        } else {
            overrides = payload.z();
        }
        if (overrides != null) {
            Collection keys = overrides.keySet();
            if (!(keys instanceof FrozenCollection) || keys instanceof SortedSet
                    || ((FrozenCollection) keys).isPartialView()) {
                Object[] keyArray = keys.toArray();
                FrozenCollection.construct(keyArray.length, keyArray);
            }
        } else {
            Object[] emptyKeys = PendingRequest.EMPTY_ARRAY;
        }
        N6 flags = snapshot.a;
        if (flags != null) {
            // Merging runs only when the payload reports at least one override; otherwise the
            // stored flags are flattened unchanged.
            if (payload.y() > 0) {
                Iterable values = payload.z().values();
                LatencyResult overrideValues;
                if (values == null) {
                    overrideValues = LatencyResult.EMPTY;
                } else {
                    FrozenMapBuilder valueBuilder = new FrozenMapBuilder(4);
                    for (F6 flag : (Iterable<F6>) values) {
                        // The kind is 1-based; kind - 1 picks which accessor supplies the value,
                        // and any kind above 5 aborts with the flag's name in the message.
                        int kind = flag.I();
                        if (kind == 0) {
                            throw null;
                        }
                        switch (kind - 1) {
                            case 0:
                                valueBuilder.put(flag.u(), flag.v());
                                break;
                            case 1:
                                valueBuilder.put(flag.u(), flag.w());
                                break;
                            case 2:
                                valueBuilder.put(flag.u(), flag.x());
                                break;
                            case 3:
                                valueBuilder.put(flag.u(), flag.y());
                                break;
                            case 4:
                                valueBuilder.put(flag.u(), flag.z().k());
                                break;
                            default:
                                throw new IllegalStateException(
                                        "Could not serialize Flag for override: ".concat(String.valueOf(flag.u())));
                        }
                    }
                    overrideValues = valueBuilder.build(false);
                }
                // An override map that builds to empty leaves the stored flags untouched.
                if (!overrideValues.isEmpty()) {
                    // Mutable copy so each stored entry can consume its override with remove;
                    // whatever is left after the loop has no stored counterpart.
                    HashMap remaining = new HashMap<>(overrideValues);
                    FrozenListBuilder merged = new FrozenListBuilder();
                    FrozenIterator existing = (FrozenIterator) flags.a_3.elements();
                    while (existing.hasNext()) {
                        M6 entry = (M6) existing.next();
                        String name = entry.r;
                        long id = entry.q;
                        // Unnamed entries are matched by their decimal id, e.g. id 42 looks up
                        // override key "42".
                        if (name == null) {
                            name = Long.toString(id);
                        }
                        Object value = remaining.remove(name);
                        if (value == null) {
                            merged.add(entry);
                            continue;
                        }
                        // The replacement keeps the entry's id and name; the third argument is 4
                        // for String, 5 for byte[], 2 for Long, 3 for Double, and for Boolean it
                        // is the value itself as 1 or 0.
                        if (value instanceof String) {
                            merged.add(new M6(entry.q, entry.r, 4, 0L, value));
                            continue;
                        }
                        if (value instanceof byte[]) {
                            merged.add(new M6(entry.q, entry.r, 5, 0L, value));
                            continue;
                        }
                        if (value instanceof Boolean) {
                            int booleanValue = ((Boolean) value).booleanValue() ? 1 : 0;
                            merged.add(new M6(entry.q, entry.r, booleanValue, 0L, null));
                            continue;
                        }
                        if (value instanceof Long) {
                            long longValue = (Long) value;
                            merged.add(new M6(entry.q, entry.r, 2, longValue, null));
                            continue;
                        }
                        if (value instanceof Double) {
                            // The double travels in the long slot as raw IEEE bits, e.g. 1.0
                            // becomes 0x3FF0000000000000.
                            long rawBits = Double.doubleToRawLongBits((Double) value);
                            merged.add(new M6(entry.q, entry.r, 3, rawBits, null));
                            continue;
                        }
                        // Any other value type aborts the whole construction instead of skipping
                        // the entry.
                        String existingName = entry.r;
                        if (existingName == null) {
                            existingName = Long.toString(id);
                        }
                        throw new IllegalStateException("Cannot serialize override for existing flag "
                                + existingName + ": " + value.toString());
                    }
                    // Leftover overrides are appended after all stored entries, so the stored
                    // order is preserved.
                    for (String key : (Set<String>) remaining.keySet()) {
                        Object value = remaining.get(key);
                        // 无前导零的纯数字 key 作为 flag id，其余 key 保留为名称。
                        int length = key.length();
                        long id = 0L;
                        // For example, "123" becomes id 123 with a null name, while "0123", "12a"
                        // and "" keep id 0 and are stored by name.
                        if (length > 0 && length <= 19) {
                            long parsed = key.charAt(0) - '0';
                            if (parsed >= 1L && parsed <= 9L) {
                                boolean digitsOnly = true;
                                for (int i = 1; i < length; i++) {
                                    int digit = key.charAt(i) - '0';
                                    if (digit > 9 || digit < 0) {
                                        digitsOnly = false;
                                        break;
                                    }
                                    parsed = parsed * 10L + digit;
                                }
                                if (digitsOnly && parsed >= 0L && parsed <= 2305843009213693951L) {
                                    id = parsed;
                                }
                            }
                        }
                        // Id 0 means the key was not accepted as numeric, so the key itself
                        // becomes the name.
                        String name = id == 0L ? key : null;
                        if (value instanceof String) {
                            merged.add(new M6(id, name, 4, 0L, value));
                            continue;
                        }
                        if (value instanceof byte[]) {
                            merged.add(new M6(id, name, 5, 0L, value));
                            continue;
                        }
                        if (value instanceof Boolean) {
                            int booleanValue = ((Boolean) value).booleanValue() ? 1 : 0;
                            merged.add(new M6(id, name, booleanValue, 0L, null));
                            continue;
                        }
                        if (value instanceof Long) {
                            long longValue = (Long) value;
                            merged.add(new M6(id, name, 2, longValue, null));
                            continue;
                        }
                        // Same type codes as the replacement path above, but an unsupported type
                        // names the override key in the error.
                        if (!(value instanceof Double)) {
                            throw new IllegalStateException(
                                    "Cannot serialize override " + key + ": " + String.valueOf(value));
                        }
                        long rawBits = Double.doubleToRawLongBits((Double) value);
                        merged.add(new M6(id, name, 3, rawBits, null));
                    }
                    // The merged list replaces the stored flags for the flattening step below.
                    flags = new N6(merged.build());
                }
            }
            FrozenList entries = flags.a_3;
            // Three extra slots for the token and version keys added after the flags.
            int expectedSize = ((PackedList) entries).items.size() + 3;
            SafeParcelWriter.checkNonNegative(expectedSize, "expectedSize");
            FrozenMapBuilder builder = new FrozenMapBuilder(expectedSize);
            FrozenIterator iterator = (FrozenIterator) entries.elements();
            while (iterator.hasNext()) {
                M6 entry = (M6) iterator.next();
                String name = entry.r;
                if (name == null) {
                    name = Long.toString(entry.q);
                }
                // Keys are the entry name, or the decimal id when the name is null, matching the
                // lookup used during the merge.
                builder.put(name, entry.a());
            }
            builder.put("__phenotype_server_token", payload.w());
            builder.put("__phenotype_snapshot_token", payload.u());
            builder.put("__phenotype_configuration_version", payload.x());
            // The result is a map, not the line-id string that selectLine and findPreferredLine
            // compare against.
            this.selectedLineId = builder.build(false);
            this.uriProfile = context;
            return;
        }
        // Without decoded flags the raw-flag inflation path always fails.
        try {
            if (false) {
                throw (IOException) null;
            }
            Inflater inflater = new Inflater(true);
            try {
                throw null;
            } catch (Throwable failure) {
                try {
                    inflater.end();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to inflate raw flags", e);
        }
    }

    /**
     * Flattens the snapshot's flags straight into the map without any override merge; kinds above
     * 5 are skipped silently rather than rejected.
     */
    public ConnectPlanner(J7 snapshot, H7 context) {
        autoSelected = false;
        J7.C().equals(snapshot);
        prefs = snapshot.u();
        config = snapshot.v();
        int characteristics = FrozenCollection.SPLITERATOR_CHARACTERISTICS;
        Object[] emptyKeys = PendingRequest.EMPTY_ARRAY;
        // Capacity is the snapshot's flag count plus three for the trailing token and version
        // keys.
        int expectedSize = snapshot.z() + 3;
        SafeParcelWriter.checkNonNegative(expectedSize, "expectedSize");
        FrozenMapBuilder builder = new FrozenMapBuilder(expectedSize);
        for (L7 flag : (Iterable<L7>) snapshot.y()) {
            int kind = flag.H();
            if (kind == 0) {
                throw null;
            }
            switch (kind - 1) {
                case 0:
                    builder.put(flag.u(), flag.v());
                    break;
                case 1:
                    builder.put(flag.u(), flag.w());
                    break;
                case 2:
                    builder.put(flag.u(), flag.x());
                    break;
                case 3:
                    builder.put(flag.u(), flag.y());
                    break;
                case 4:
                    builder.put(flag.u(), flag.z().k());
                    break;
                default:
                    break;
            }
        }
        builder.put("__phenotype_server_token", snapshot.w());
        builder.put("__phenotype_snapshot_token", snapshot.u());
        builder.put("__phenotype_configuration_version", snapshot.x());
        selectedLineId = builder.build(false);
        uriProfile = context;
    }

    /**
     * Starts with an empty selection; selectLine must run before findPreferredLine or
     * putRouteExtras see a real line id.
     */
    public ConnectPlanner(SharedPreferences prefs, JSONObject config) {
        this.selectedLineId = "";
        this.autoSelected = false;
        this.uriProfile = "";
        this.prefs = prefs;
        this.config = config;
    }

    public ConnectPlanner() {}

    /**
     * Returns a new empty object when config or its "connection" is missing, so callers need no
     * null checks, but writes to that object are not kept.
     */
    public JSONObject getConnectionObject() {
        JSONObject config = (JSONObject) this.config;
        return config == null ? new JSONObject() : config.optJSONObject("connection") == null
                ? new JSONObject() : config.optJSONObject("connection");
    }

    /**
     * Any stored value that is not a two-letter code becomes "", which means no country filter.
     */
    public String getPreferredCountry() {
        return normalizeCountryCode(((SharedPreferences) prefs).getString("countryPreference", ""));
    }

    /**
     * Precedence is dedicated mode, then the scope's reasonText, then access.disabledReason, then
     * a default renewal message, the same order isConnectable checks.
     */
    public String getUnavailableReason() {
        JSONObject config = (JSONObject) this.config;
        if (isDedicated(config)) return "标准线路状态待确认，请刷新后重试";
        JSONObject scope = config == null ? null : config.optJSONObject("connection") == null
                ? null : config.optJSONObject("connection").optJSONObject("connectionScope");
        if (scope != null && !scope.optString("reasonText", "").isEmpty()) {
            return scope.optString("reasonText", "");
        }
        JSONObject access = config == null ? null : config.optJSONObject("access");
        String reason = access == null ? "" : access.optString("disabledReason", "");
        return reason.isEmpty() ? "订阅到期或流量不足，请续费后再连接" : reason;
    }

    /**
     * With no config both lookups are null and the result is true; when a connectionScope exists
     * its connectable flag decides, defaulting to false.
     */
    public boolean isConnectable() {
        JSONObject config = (JSONObject) this.config;
        if (isDedicated(config)) return false;
        JSONObject scope = config == null ? null : config.optJSONObject("connection") == null
                ? null : config.optJSONObject("connection").optJSONObject("connectionScope");
        if (scope != null) return scope.optBoolean("connectable", false);
        JSONObject access = config == null ? null : config.optJSONObject("access");
        return access == null || access.optBoolean("enabled", true);
    }

    /** 按手选、当前、已存、推荐、首个国家匹配线路的顺序确定选中线路。 */
    public void selectLine() {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        JSONObject connection = getConnectionObject();
        // Refreshed on every call, so a changed config takes effect the next time selectLine runs.
        uriProfile = connection.optString("uriProfile", "");
        JSONArray lines = getShareableLines();
        // No shareable lines (including dedicated mode) clears the selection.
        if (lines.length() == 0) {
            selectedLineId = "";
            autoSelected = false;
            return;
        }

        String preferredCountry = getPreferredCountry();
        // A saved country with no matching line is dropped from prefs, e.g. "JP" with only US
        // lines, so this and later calls run unfiltered.
        if (!preferredCountry.isEmpty()) {
            boolean found = false;
            for (int i = 0; i < lines.length(); i++) {
                if (matchesCountry(preferredCountry, lines.optJSONObject(i))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                preferredCountry = "";
                prefs.edit().remove("countryPreference").apply();
            }
        }
        String storedLineId = prefs.getString("selectedLineId", "");
        String source = prefs.getString("selectedLineSource", "");

        // A manual choice wins only while that line still exists and fits the country filter;
        // otherwise it falls through to automatic choice.
        if ("manual".equals(source) && containsLine(lines, storedLineId, preferredCountry)) {
            selectedLineId = storedLineId;
            autoSelected = false;
            return;
        }
        // Keeps the in-memory selection if still valid, but marks it automatic even if it came
        // from a manual choice.
        if (containsLine(lines, (String) selectedLineId, preferredCountry)) {
            autoSelected = true;
            return;
        }
        if (containsLine(lines, storedLineId, preferredCountry)) {
            selectedLineId = storedLineId;
            autoSelected = true;
            return;
        }

        String recommendedLineId = connection.optString("recommendedLineId", "");
        if (containsLine(lines, recommendedLineId, preferredCountry)) {
            selectedLineId = recommendedLineId;
            autoSelected = true;
            return;
        }

        // With an empty country every non-null line matches, so this picks the first line.
        JSONObject first = null;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null || !matchesCountry(preferredCountry, line)) continue;
            first = line;
            break;
        }
        if (first == null) first = lines.optJSONObject(0);
        selectedLineId = first == null ? "" : first.optString("id", "");
        autoSelected = true;
    }

    /**
     * Dedicated mode yields no lines at all; otherwise lines flagged dedicated and non-object
     * entries are left out.
     */
    public JSONArray getShareableLines() {
        if (isDedicated((JSONObject) config)) return new JSONArray();
        JSONArray source = getConnectionObject().optJSONArray("lines");
        if (source == null) return new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject line = source.optJSONObject(i);
            if (line != null && !line.optBoolean("dedicated", false)) result.put(line);
        }
        return result;
    }

    /**
     * Scans only country-matching lines and returns the one whose id equals selectedLineId; if
     * none, the first country match, then the first line, then an empty object.
     */
    public JSONObject findPreferredLine() {
        JSONArray lines = getShareableLines();
        String preferredCountry = getPreferredCountry();
        JSONObject selected = null;
        JSONObject countryMatch = null;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null || !matchesCountry(preferredCountry, line)) continue;
            if (countryMatch == null) countryMatch = line;
            if (line.optString("id", "").equals((String) selectedLineId)) {
                selected = line;
                break;
            }
        }
        if (selected != null) return selected;
        if (countryMatch == null) countryMatch = lines.optJSONObject(0);
        return countryMatch == null ? new JSONObject() : countryMatch;
    }

    /**
     * Returns false in dedicated mode or when no candidate URI results; otherwise writes
     * candidates, routeMode, strategyMode, smartPool, directionLineIds, expectedCountryCode and
     * aiLineIds and returns true.
     */
    public boolean putRouteExtras(Intent intent) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        JSONObject config = (JSONObject) this.config;
        if (isDedicated(config)) {
            return false;
        }
        // 按 #zebralink-candidate / #zebralink-egress / 连接 URI 的块拼接候选线路，
        // 先放首选线，再放国家匹配或属于 AI 出口的线路。
        JSONArray lines = getShareableLines();
        StringBuilder joined = new StringBuilder();
        String preferredCountry = getPreferredCountry();
        JSONObject preferred = findPreferredLine();
        // The preferred line goes first only when it fits the country; an empty country always
        // fits.
        if (matchesCountry(preferredCountry, preferred)) {
            String lineId = preferred.optString("id", "preferred");
            String fallbackLogicalId = preferred.optString("id", "preferred");
            // When the line has no connectUri this is "", so the default below falls back to the
            // first non-blank line of uriProfile.
            String preferredUri = findPreferredLine().optString("connectUri", "");
            appendCandidate(joined, lineId, preferred.optString("logicalLineId", fallbackLogicalId),
                    preferred.optString("connectUri",
                            preferredUri.isEmpty() ? firstNonBlankLine((String) uriProfile) : preferredUri));
        }
        // AI 出口线路也纳入候选列表。
        HashSet<String> aiIds = new HashSet<>();
        // A failure here is logged and leaves the AI id set with whatever was collected so far.
        try {
            JSONObject connForCfg = config == null ? null : config.optJSONObject("connection");
            if (connForCfg != null) {
                JSONObject aiCfg = connForCfg.optJSONObject("aiEgress");
                if (aiCfg != null && aiCfg.optBoolean("enabled", false)) {
                    JSONArray ids = aiCfg.optJSONArray("lineIds");
                    if (ids != null) {
                        for (int k = 0; k < ids.length(); k++) {
                            String id = ids.optString(k, "").trim();
                            if (!id.isEmpty()) aiIds.add(id);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("DaguoConnectPlanner", "AI 出口候选读取失败", e);
        }
        // A line missing "id" gets "candidate-<index>", so it cannot collide with another missing
        // id or match an AI egress id. The preferred line keeps its "preferred" id, so it is not
        // added twice.
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            String lineId = line.optString("id", line == preferred ? "preferred" : "candidate-" + i);
            // Lines already added, such as the preferred one, are dropped by appendCandidate's
            // duplicate-id check.
            if (matchesCountry(preferredCountry, line) || aiIds.contains(lineId)) {
                appendCandidate(
                    joined,
                    lineId,
                    line.optString("logicalLineId", lineId),
                    line.optString("connectUri", "")
                );
            }
        }
        // The uriProfile fallback is used only without a country filter; with a country set and no
        // matching URI the method returns false.
        if (joined.length() == 0 && preferredCountry.isEmpty()) {
            appendCandidate(joined, "fallback", "fallback", firstNonBlankLine((String) uriProfile));
        }
        String candidates = joined.toString();
        if (candidates.isEmpty()) return false;
        intent.putExtra("connectUri", candidates);
        // Any value other than "global", ignoring case, is sent as "rule".
        intent.putExtra(
            "routeMode",
            "global".equalsIgnoreCase(prefs.getString("routeMode", "rule")) ? "global" : "rule"
        );
        // Map the strategyMode preference to the runtime strategy keys.
        String basicMode = prefs.getString("strategyMode", "auto");
        String runtimeStrategy;
        // Unrecognized strategy values are sent as "auto".
        if ("manual".equalsIgnoreCase(basicMode)) {
            runtimeStrategy = "manual";
        } else if ("fallback".equalsIgnoreCase(basicMode)) {
            runtimeStrategy = "fallback";
        } else {
            runtimeStrategy = "auto";
        }
        intent.putExtra("strategyMode", runtimeStrategy);
        // Pass the smartPool config from the connection config.
        String smartPoolJson = "{}";
        try {
            JSONObject connForPool = config == null ? null : config.optJSONObject("connection");
            if (connForPool != null) {
                JSONObject pool = connForPool.optJSONObject("smartPool");
                if (pool != null) {
                    smartPoolJson = pool.toString();
                }
            }
        } catch (Throwable ignored) { }
        intent.putExtra("smartPool", smartPoolJson);
        // Pass the lineIds of the direction matching the preferred country.
        String directionLineIdsJson = "";
        try {
            String country = normalizeCountryCode(prefs.getString("countryPreference", ""));
            if (!country.isEmpty() && config != null) {
                JSONObject connForDirections = config.optJSONObject("connection");
                if (connForDirections != null) {
                    JSONObject directionsCfg = connForDirections.optJSONObject("directions");
                    if (directionsCfg != null) {
                        JSONArray directionItems = directionsCfg.optJSONArray("items");
                        if (directionItems != null) {
                            for (int i = 0; i < directionItems.length(); i++) {
                                JSONObject item = directionItems.optJSONObject(i);
                                if (item != null && country.equalsIgnoreCase(item.optString("countryCode", ""))) {
                                    JSONArray lineIds = item.optJSONArray("lineIds");
                                    if (lineIds != null && lineIds.length() > 0) {
                                        directionLineIdsJson = lineIds.toString();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }
        intent.putExtra("directionLineIds", directionLineIdsJson);
        // expectedCountryCode is only set when a direction pool was found.
        intent.putExtra("expectedCountryCode", directionLineIdsJson.isEmpty() ? "" : normalizeCountryCode(prefs.getString("countryPreference", "")));

        // Pass the AI egress lineIds.
        String aiLineIdsJson = "";
        try {
            JSONObject connForAi = config == null ? null : config.optJSONObject("connection");
            if (connForAi != null) {
                JSONObject aiCfg = connForAi.optJSONObject("aiEgress");
                if (aiCfg != null && aiCfg.optBoolean("enabled", false)) {
                    JSONArray aiLineIds = aiCfg.optJSONArray("lineIds");
                    if (aiLineIds != null && aiLineIds.length() > 0) {
                        aiLineIdsJson = aiLineIds.toString();
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("DaguoConnectPlanner", "AI 出口分组读取失败，本次不启用 AI 池", e);
        }
        intent.putExtra("aiLineIds", aiLineIdsJson);
        return true;
    }

    /**
     * Any one of three signals makes the config dedicated: access.scope "dedicated", a
     * connectionScope that is not "standard" or has a selectedGrantId, or any line flagged
     * dedicated.
     */
    public static boolean isDedicated(JSONObject config) {
        if (config == null) return false;
        JSONObject access = config.optJSONObject("access");
        if (access != null && "dedicated".equals(access.optString("scope", ""))) return true;
        JSONObject connection = config.optJSONObject("connection");
        if (connection == null) return false;
        JSONObject scope = connection.optJSONObject("connectionScope");
        // A scope without a mode counts as dedicated, because optString returns "" and "" is not
        // "standard".
        if (scope != null && (!"standard".equals(scope.optString("mode")) || !scope.optString("selectedGrantId", "").isEmpty())) return true;
        JSONArray lines = connection.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && line.optBoolean("dedicated", false)) return true;
        }
        return false;
    }

    public static boolean matchesCountry(String country, JSONObject line) {
        // An empty country matches every line, even a null one; otherwise the line's resolved code
        // must be equal, which is case-sensitive.
        return country.isEmpty() || (line != null && country.equals(resolveCountryCode(line)));
    }

    public static boolean containsLine(JSONArray lines, String lineId, String country) {
        // A null or empty id never matches, even when a line has no "id".
        if (lineId == null || lineId.isEmpty()) return false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && lineId.equals(line.optString("id", "")) && matchesCountry(country, line)) return true;
        }
        return false;
    }

    /**
     * Appends three lines, the candidate marker with the id, the egress marker, and the URI, with
     * a newline between candidates; a blank URI adds nothing.
     */
    public static void appendCandidate(StringBuilder out, String id, String logicalId, String connectUri) {
        String uri = connectUri == null ? "" : connectUri.trim();
        if (uri.isEmpty()) return;
        String safeId = id == null ? "" : id.trim();
        String marker = "#zebralink-candidate=" + safeId;
        // Wrapping both sides in newlines matches whole lines only, so an existing id "a" does not
        // block "ab"; a repeated id keeps the first URI.
        if (("\n" + out.toString() + "\n").contains("\n" + marker + "\n")) return;
        if (out.length() > 0) out.append('\n');
        out.append("#zebralink-candidate=").append(safeId).append('\n');
        // logicalLineId 为空时用候选 ID 作为出口标识。
        String safeLogicalId = (logicalId == null || logicalId.trim().isEmpty()) ? safeId : logicalId.trim();
        out.append("#zebralink-egress=").append(safeLogicalId).append('\n');
        out.append(uri);
    }

    /**
     * An explicit countryCode wins; otherwise keywords in the lowercased name and region are tried
     * in this order, so "Tokyo to Hong Kong" resolves to JP.
     */
    public static String resolveCountryCode(JSONObject line) {
        if (line == null) return "";
        String direct = normalizeCountryCode(line.optString("countryCode", ""));
        if (!direct.isEmpty()) return direct;
        String text = (line.optString("name", "") + " " + line.optString("region", "")).toLowerCase(Locale.US);
        if (text.contains("日本") || text.contains("japan") || text.contains("tokyo")) return "JP";
        if (text.contains("韩国") || text.contains("korea") || text.contains("seoul")) return "KR";
        if (text.contains("新加坡") || text.contains("singapore")) return "SG";
        if (text.contains("台湾") || text.contains("taiwan") || text.contains("taipei")) return "TW";
        if (text.contains("香港") || text.contains("hong kong") || text.contains("hongkong")) return "HK";
        if (text.contains("美国") || text.contains("united states") || text.contains("los angeles")) return "US";
        if (text.contains("德国") || text.contains("germany") || text.contains("frankfurt")) return "DE";
        if (text.contains("英国") || text.contains("united kingdom") || text.contains("london")) return "GB";
        return "";
    }

    /**
     * Trims and upper-cases, then accepts exactly two ASCII letters, e.g. " us " becomes "US"
     * while "USA" or "U1" become "".
     */
    public static String normalizeCountryCode(String countryCode) {
        String normalized = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.US);
        return normalized.matches("^[A-Z]{2}$") ? normalized : "";
    }

    /**
     * Splits on any line break, including CRLF, and returns the first line that is non-blank after
     * trimming, or "" when there is none.
     */
    public static String firstNonBlankLine(String text) {
        if (text == null) return "";
        for (String part : text.split("\\R")) {
            String value = part.trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
