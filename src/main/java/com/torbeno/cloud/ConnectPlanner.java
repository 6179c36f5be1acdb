/*
 * Chooses a connection line from account state whose "connection" object holds lines, a
 * recommended id, a URI profile, a smart pool, country directions and an AI egress policy,
 * combined with choices stored in SharedPreferences. selectDefaultLine has to run before
 * putConnectExtras, because it sets selectedLineId and currentUriProfile, which the profile
 * builder reads. The profile is newline-separated text in which each candidate has a candidate-id
 * marker line, an egress-id marker line and then its URI. The preferred line comes first, followed
 * by lines matching the country preference or listed for AI egress. Missing or malformed JSON
 * yields empty strings or "{}" instead of errors.
 */
package com.torbeno.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectPlanner {
    private static final String TAG = "DaguoConnectPlanner";
    static final String PREF_ROUTE_MODE = "routeMode";
    static final String PREF_STRATEGY_MODE = "strategyMode";
    static final String PREF_COUNTRY_PREFERENCE = "countryPreference";
    static final String PREF_SELECTED_LINE_ID = "selectedLineId";
    static final String PREF_SELECTED_LINE_SOURCE = "selectedLineSource";
    static final String SELECTION_SOURCE_MANUAL = "manual";

    final SharedPreferences preferences;
    final JSONObject appState;
    /**
     * A new planner starts with this empty, so the branch in selectDefaultLine that keeps the
     * current id only matches when the field was set earlier.
     */
    String selectedLineId = "";
    /**
     * Set to false only when a manual selection is honoured or there are no lines.
     */
    boolean autoSelectFastestLine = false;
    String currentUriProfile = "";

    ConnectPlanner(SharedPreferences preferences, JSONObject appState) {
        this.preferences = preferences;
        this.appState = appState;
    }

    /**
     * Returns false and leaves the intent untouched when no candidate has a URI. The expected
     * country code is sent only when a direction entry matched, so an unmatched preference sends
     * "".
     */
    boolean putConnectExtras(Intent intent) {
        String profile = selectedLineConnectProfile();
        if (profile.isEmpty()) return false;

        intent.putExtra("connectUri", profile);
        intent.putExtra("routeMode", currentRouteMode());
        intent.putExtra("strategyMode", currentStrategyMode());
        intent.putExtra("smartPool", smartPoolJson());

        String directionIds = directionLineIdsJson();
        intent.putExtra("directionLineIds", directionIds);
        intent.putExtra(
            "expectedCountryCode",
            directionIds.isEmpty()
                ? ""
                : normalizeCountryCode(preferences.getString(PREF_COUNTRY_PREFERENCE, ""))
        );

        intent.putExtra("aiLineIds", aiEgressLineIdsJson());
        return true;
    }

    String currentRouteMode() {
        return normalizeRouteMode(preferences.getString(PREF_ROUTE_MODE, "rule"));
    }

    /**
     * Yields "{}" when any level is missing, so receivers always get a JSON object string.
     */
    String smartPoolJson() {
        try {
            if (appState == null) return "{}";
            JSONObject connection = appState.optJSONObject("connection");
            if (connection == null) return "{}";
            JSONObject smartPool = connection.optJSONObject("smartPool");
            return smartPool == null ? "{}" : smartPool.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    /**
     * Returns "" unless aiEgress.enabled is true and lineIds is a non-empty array, which is then
     * serialised as given.
     */
    String aiEgressLineIdsJson() {
        try {
            if (appState == null) return "";
            JSONObject connection = appState.optJSONObject("connection");
            if (connection == null) return "";
            JSONObject policy = connection.optJSONObject("aiEgress");
            if (policy == null || !policy.optBoolean("enabled", false)) return "";
            JSONArray ids = policy.optJSONArray("lineIds");
            return ids == null || ids.length() == 0 ? "" : ids.toString();
        } catch (Throwable e) {
            Log.w(TAG, "AI 出口分组读取失败，本次不启用 AI 池", e);
            return "";
        }
    }

    /**
     * Unlike aiEgressLineIdsJson, this trims ids and drops blank ones, and
     * selectedLineConnectProfile uses it to admit lines outside the preferred country.
     */
    Set<String> aiEgressLineIdSet() {
        Set<String> result = new HashSet<>();
        try {
            if (appState == null) return result;
            JSONObject connection = appState.optJSONObject("connection");
            if (connection == null) return result;
            JSONObject policy = connection.optJSONObject("aiEgress");
            if (policy == null || !policy.optBoolean("enabled", false)) return result;
            JSONArray ids = policy.optJSONArray("lineIds");
            if (ids == null) return result;
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, "").trim();
                if (!id.isEmpty()) result.add(id);
            }
        } catch (Throwable e) {
            Log.w(TAG, "AI 出口候选读取失败", e);
        }
        return result;
    }

    /**
     * The first directions item whose countryCode matches ignoring case wins, even if its lineIds
     * is empty, and later items are not consulted.
     */
    String directionLineIdsJson() {
        try {
            String country = normalizeCountryCode(preferences.getString(PREF_COUNTRY_PREFERENCE, ""));
            if (country.isEmpty() || appState == null) return "";
            JSONObject connection = appState.optJSONObject("connection");
            if (connection == null) return "";
            JSONObject directions = connection.optJSONObject("directions");
            if (directions == null) return "";
            JSONArray items = directions.optJSONArray("items");
            if (items == null) return "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && country.equalsIgnoreCase(item.optString("countryCode", ""))) {
                    JSONArray ids = item.optJSONArray("lineIds");
                    return ids == null || ids.length() == 0 ? "" : ids.toString();
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    String currentStrategyMode() {
        return normalizeStrategyMode(preferences.getString(PREF_STRATEGY_MODE, "auto"));
    }

    String currentCountryPreference() {
        return normalizeCountryCode(preferences.getString(PREF_COUNTRY_PREFERENCE, ""));
    }

    /**
     * For example, " jp " becomes "JP", while "JPN" or "J1" become "".
     */
    static String normalizeCountryCode(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US);
        return normalized.matches("^[A-Z]{2}$") ? normalized : "";
    }

    /**
     * Anything other than "global" in any case, including null, maps to "rule".
     */
    static String normalizeRouteMode(String value) {
        return "global".equalsIgnoreCase(value) ? "global" : "rule";
    }

    static String normalizeStrategyMode(String value) {
        if ("manual".equalsIgnoreCase(value)) return "manual";
        if ("fallback".equalsIgnoreCase(value)) return "fallback";
        return "auto";
    }

    /**
     * A missing access object or a missing enabled flag counts as allowed.
     */
    boolean accessEnabled() {
        JSONObject access = appState == null ? null : appState.optJSONObject("access");
        return access == null || access.optBoolean("enabled", true);
    }

    String accessDisabledReason() {
        JSONObject access = appState == null ? null : appState.optJSONObject("access");
        String reason = access == null ? "" : access.optString("disabledReason", "");
        return reason.isEmpty() ? "订阅到期或流量不足，请续费后再连接" : reason;
    }

    /**
     * Precedence runs as follows: a manually chosen stored id valid for the country, then the
     * current selectedLineId, then the stored id from any source, then recommendedLineId, then the
     * first line for the country. Only the manual case turns off fastest-line auto selection.
     */
    void selectDefaultLine() {
        JSONObject connection = connection();
        currentUriProfile = connection.optString("uriProfile", "");
        JSONArray lines = lines();
        if (lines.length() == 0) {
            autoSelectFastestLine = false;
            selectedLineId = "";
            return;
        }

        String countryPreference = currentCountryPreference();
        if (!countryPreference.isEmpty() && !hasCountry(lines, countryPreference)) {
            // A preference that no line satisfies is removed from preferences permanently, so
            // later reads and this run treat it as no preference.
            preferences.edit().remove(PREF_COUNTRY_PREFERENCE).apply();
            countryPreference = "";
        }

        String preferredLineId = preferences.getString(PREF_SELECTED_LINE_ID, "");
        if (SELECTION_SOURCE_MANUAL.equals(preferences.getString(PREF_SELECTED_LINE_SOURCE, ""))
                && hasLineForCountry(lines, preferredLineId, countryPreference)) {
            selectedLineId = preferredLineId;
            autoSelectFastestLine = false;
            return;
        }

        if (hasLineForCountry(lines, selectedLineId, countryPreference)) {
            autoSelectFastestLine = true;
            return;
        }

        if (hasLineForCountry(lines, preferredLineId, countryPreference)) {
            selectedLineId = preferredLineId;
            autoSelectFastestLine = true;
            return;
        }

        String recommendedId = connection.optString("recommendedLineId", "");
        if (hasLineForCountry(lines, recommendedId, countryPreference)) {
            selectedLineId = recommendedId;
        } else {
            JSONObject firstLine = firstLineForCountry(lines, countryPreference);
            // firstLineForCountry falls back to element 0, so this can pick a line outside the
            // country, and it yields "" when that element is not an object or has no id.
            selectedLineId = firstLine == null ? "" : firstLine.optString("id", "");
        }
        autoSelectFastestLine = true;
    }

    /**
     * Ids are compared exactly, and an empty id never matches even when the country is
     * unrestricted.
     */
    boolean hasLineForCountry(JSONArray lines, String lineId, String countryCode) {
        if (lineId == null || lineId.isEmpty()) return false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && lineId.equals(line.optString("id", "")) && lineMatchesCountry(line, countryCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty code is satisfied by any array, including an empty one.
     */
    boolean hasCountry(JSONArray lines, String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) return true;
        for (int i = 0; i < lines.length(); i++) {
            if (lineMatchesCountry(lines.optJSONObject(i), countryCode)) return true;
        }
        return false;
    }

    JSONObject firstLineForCountry(JSONArray lines, String countryCode) {
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && lineMatchesCountry(line, countryCode)) return line;
        }
        // This fallback ignores the country and can be null when element 0 is not an object.
        return lines.optJSONObject(0);
    }

    boolean lineMatchesCountry(JSONObject line, String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) return true;
        return line != null && countryCode.equals(lineCountryCode(line));
    }

    /**
     * An explicit two-letter countryCode wins. Otherwise keywords are searched in the lowercased
     * name plus region, and the first listed country to match wins, so a name "Tokyo 01" gives
     * "JP" and a name mentioning both Japan and London still gives "JP".
     */
    String lineCountryCode(JSONObject line) {
        if (line == null) return "";
        String explicit = normalizeCountryCode(line.optString("countryCode", ""));
        if (!explicit.isEmpty()) return explicit;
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
     * Never returns null, so callers can chain opt calls without checks.
     */
    JSONObject connection() {
        JSONObject data = appState == null ? new JSONObject() : appState;
        JSONObject connection = data.optJSONObject("connection");
        return connection == null ? new JSONObject() : connection;
    }

    JSONArray lines() {
        JSONArray lines = connection().optJSONArray("lines");
        return lines == null ? new JSONArray() : lines;
    }

    /**
     * Returns the selected line within the country, else the first line for the country (which may
     * fall back to element 0), else an empty object.
     */
    JSONObject selectedOrRecommendedLine() {
        JSONArray lines = lines();
        String countryPreference = currentCountryPreference();
        JSONObject first = firstLineForCountry(lines, countryPreference);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null || !lineMatchesCountry(line, countryPreference)) continue;
            if (line.optString("id", "").equals(selectedLineId)) return line;
        }
        return first == null ? new JSONObject() : first;
    }

    String selectedLineConnectUri() {
        String selected = selectedOrRecommendedLine().optString("connectUri", "");
        // A selected line without a connectUri falls back to the first non-blank line of the URI
        // profile.
        return selected.isEmpty() ? firstUri(currentUriProfile) : selected;
    }

    String selectedLineConnectProfile() {
        JSONArray lines = lines();
        StringBuilder profile = new StringBuilder();
        String countryPreference = currentCountryPreference();
        JSONObject preferred = selectedOrRecommendedLine();
        // The preferred line is added first only when it really matches the country, because the
        // element-0 fallback may not. Its id also appears in the loop below, where
        // appendProfileEntry drops the duplicate.
        if (lineMatchesCountry(preferred, countryPreference)) {
            appendProfileEntry(
                profile,
                preferred.optString("id", "preferred"),
                preferred.optString("logicalLineId", preferred.optString("id", "preferred")),
                preferred.optString("connectUri", selectedLineConnectUri())
            );
        }
        Set<String> aiIds = aiEgressLineIdSet();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            // A line without an id gets a positional id, for example "candidate-3", and the
            // preferred one keeps "preferred", so it is not added twice.
            String id = line.optString("id", line == preferred ? "preferred" : "candidate-" + i);
            // Lines in the AI egress set are included even when they lie outside the preferred
            // country.
            if (lineMatchesCountry(line, countryPreference) || aiIds.contains(id)) {
            appendProfileEntry(
                profile,
                id,
                line.optString("logicalLineId", id),
                line.optString("connectUri", "")
            );
            }
        }
        // The fallback applies only with no country preference; with a preference and no matching
        // URI the profile stays empty and putConnectExtras returns false.
        if (profile.length() == 0 && countryPreference.isEmpty()) {
            appendProfileEntry(profile, "fallback", "fallback", firstUri(currentUriProfile));
        }
        return profile.toString();
    }

    /**
     * Skips entries with a blank URI and entries whose candidate id is already present. Wrapping
     * the text in newlines makes the marker match only a whole line, so id "a" is not mistaken for
     * an existing "ab".
     */
    void appendProfileEntry(StringBuilder profile, String candidateId, String egressId, String uri) {
        String cleanUri = uri == null ? "" : uri.trim();
        if (cleanUri.isEmpty()) return;
        String cleanId = candidateId == null ? "" : candidateId.trim();
        String marker = "\n" + profile.toString() + "\n";
        if (marker.contains("\n#zebralink-candidate=" + cleanId + "\n")) return;
        if (profile.length() > 0) profile.append('\n');
        profile.append("#zebralink-candidate=").append(cleanId).append('\n');
        // A blank egress id falls back to the candidate id.
        String stableEgressId = egressId == null || egressId.trim().isEmpty() ? candidateId : egressId;
        profile.append("#zebralink-egress=")
            .append(stableEgressId == null ? "" : stableEgressId.trim())
            .append('\n');
        profile.append(cleanUri);
    }

    String firstUri(String uriProfile) {
        if (uriProfile == null) return "";
        // \R splits on any line break, including \r\n, so CRLF profiles work too.
        for (String line : uriProfile.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return "";
    }

}
