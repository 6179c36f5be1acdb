/*
 * Keeps the rule files under the app's files/rules directory current: it seeds them from bundled
 * assets, downloads newer copies listed in a server manifest, and chooses which ZebraCore rule
 * package to load. Both the manual update and the once-a-day background update call fetchManifest.
 * That writes the client routing table and turns it into ServerDescriptor entries; downloadRule
 * then tries each endpoint in turn and either renames an .srs file into place or passes a .zlr
 * package to installZebraCorePackage. Each file is written to a temporary name and renamed over
 * its target, and each package carries a sibling ".version" file. installZebraCorePackage and
 * resolveActiveRulePackage hold the same class lock, so rotating packages and choosing one never
 * overlap.
 */
package com.torbeno.cloud;

import app.analytics.RuleSetVersionReader;
import util.MessageFormatter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated in this code.
 */
public abstract class DaguoRuleSet {

    private static final String TAG = "DaguoRuleSet";

    /**
     * The one in-flight flag: updateRulesManually sets and clears it; DaguoVpnService sets it before
     * a background update and DeferredTaskRunner clears it when that update ends.
     */
    public static final AtomicBoolean updating  = new AtomicBoolean(false);

    public static volatile String activeHash;

    /**
     * Each name plus ".srs" is both an asset under "rules/" and a file name in the rules
     * directory, for example "acl-github" gives "rules/acl-github.srs".
     */
    public static final String[] BUNDLED_ASSET_NAMES = {
        "acl-local",
        "acl-banad",
        "acl-banprogramad",
        "acl-banad-company",
        "acl-apple",
        "acl-apple-tv",
        "acl-microsoft",
        "acl-onedrive",
        "acl-bing",
        "acl-china-domain",
        "acl-china-ip",
        "acl-china-media",
        "acl-china-onekey",
        "acl-google-cn",
        "acl-steam-cn",
        "acl-download",
        "acl-game-download",
        "acl-google",
        "acl-google-fcm",
        "acl-telegram",
        "acl-github",
        "acl-proxy-gfw",
        "acl-proxy-lite",
        "acl-proxy-media",
        "acl-ai",
        "acl-claude",
        "acl-claude-ai",
        "acl-gemini",
        "acl-ai-egress",
        "acl-youtube",
        "acl-youtube-music",
        "acl-netflix",
        "acl-netflix-ip",
        "acl-disney",
        "acl-tiktok",
        "acl-twitter",
        "acl-facebook",
        "acl-instagram",
        "acl-whatsapp",
        "acl-spotify",
        "acl-steam",
        "acl-binance",
        "acl-crypto"
    };

    /**
     * Returns the refreshed copy of the bundled package, or null on any failure, with its version
     * file recording bundledVersion.readVersion() so resolveActiveRulePackage can tell when the
     * app ships a newer asset.
     */
    public static File copyBundledZlr(File destinationDirectory, RuleSetVersionReader bundledVersion) {
        File destination = new File(destinationDirectory, "zebracore-rules.bundled.zlr");
        File temporary = new File(destinationDirectory, "zebracore-rules.bundled.zlr.tmp");
        try (InputStream input = bundledVersion.context.getAssets().open("rules/zebracore-rules.zlr")) {
            copyStreamTo(temporary, input);
            // The old copy and its version file are removed before the rename, because renameTo
            // may fail when the target already exists.
            destination.delete();
            versionFileOf(destination).delete();
            if (!temporary.renameTo(destination)) {
                throw new IOException("rename failed");
            }
            // The version file is written only after the package is in place, so a version file
            // never describes a package that was not installed.
            writeVersionFile(destination, bundledVersion.readVersion());
            return destination;
        } catch (Exception failure) {
            // Removes a partial temporary file so the next attempt starts clean; the method then
            // returns null.
            temporary.delete();
            Log.w(TAG, "Unable to copy bundled ZebraCore rule package", failure);
            return null;
        }
    }

    /**
     * Seeds missing rule files only: a non-empty file already present is kept, so downloaded
     * updates are never overwritten by the bundled copy. A failure on one asset is logged and the
     * loop goes on to the next name.
     */
    public static void copyBundledSrsRules(ContextWrapper context, File rules) {
        for (int i = 0; i < BUNDLED_ASSET_NAMES.length; i++) {
            String fileName = MessageFormatter.join(BUNDLED_ASSET_NAMES[i], ".srs");
            File destination = new File(rules, fileName);
            if (destination.isFile() && destination.length() > 0) {
                continue;
            }
            File temporary = new File(rules, MessageFormatter.join(fileName, ".tmp"));
            try (InputStream input = context.getAssets().open("rules/" + fileName)) {
                copyStreamTo(temporary, input);
                if (!temporary.renameTo(destination)) {
                    throw new IOException("rename failed");
                }
            } catch (Exception failure) {
                temporary.delete();
                Log.w(TAG, "Unable to copy bundled rule asset " + fileName, failure);
            }
        }
    }

    /**
     * Returns true only when a new file was installed. The .zlr package needs a 64-character
     * lowercase hex sha256, for example the output of sha256Hex. An .srs rule with an empty
     * sha256, as the fallback list in updateRulesIfStale builds, is saved without a hash check.
     */
    public static boolean downloadRule(ServerDescriptor server, File target) {
        String displayName = server.name;
        String urlName = server.path;
        String fileName = server.fileName;
        String expectedSha256 = server.sha256;
        String expectedVersion = server.version;
        boolean zebraCorePackage = "zebracore-rules.zlr".equals(fileName);
        if (zebraCorePackage && !expectedSha256.matches("^[0-9a-f]{64}$")) {
            Log.w(TAG, "Rule manifest has no sha256 for " + displayName + ", skipped");
            return false;
        }
        File temporary = new File(target.getParentFile(), MessageFormatter.join(fileName, ".tmp"));
        // Endpoints are tried in order; a non-200 reply, an empty body, an exception or a failed
        // rename moves on to the next one.
        for (String serverUrl : SessionTokenStore.endpointCandidates(urlName)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(true);
                if (urlName.startsWith("/api/clients/rules/")) {
                    connection.setRequestProperty("X-VPN01-Platform", "android");
                    // Only the client rules API paths get these headers; fallback paths such as
                    // "/android/rules/..." are requested without them.
                    connection.setRequestProperty("X-VPN01-App-Token", "YOUR_APP_TOKEN");
                }
                connection.connect();
                if (connection.getResponseCode() != 200) {
                    continue;
                }
                byte[] buffer = readStream(connection.getInputStream());
                if (buffer.length <= 0) {
                    continue;
                }
                // A hash mismatch ends the update for this rule instead of trying the next mirror.
                if (!expectedSha256.isEmpty() && !expectedSha256.equals(sha256Hex(buffer))) {
                    Log.w(TAG, "Rule hash mismatch: " + displayName);
                    return false;
                }
                if (zebraCorePackage) {
                    // The package is handed over as bytes, so it is never written to the .tmp file
                    // used for .srs rules; its success or failure ends the loop.
                    boolean installed = installZebraCorePackage(target.getParentFile(), buffer, expectedVersion, new ZebraFilePolicy());
                    if (installed) {
                        Log.i(TAG, "Updated ZebraCore rule package " + expectedVersion + " from " + serverUrl);
                    }
                    return installed;
                }
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(buffer);
                }
                // A failed rename leaves the old target in place and tries the next endpoint.
                if (!temporary.isFile() || temporary.length() <= 0 || !temporary.renameTo(target)) {
                    continue;
                }
                Log.i(TAG, "Updated rule set: " + displayName + " from " + serverUrl);
                return true;
            } catch (Exception failure) {
                Log.w(TAG, "Unable to update rule set " + displayName + " from " + serverUrl, failure);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Only an empty temporary file is removed here; a non-empty one whose rename
                // failed is overwritten on the next try.
                if (temporary.exists() && temporary.length() == 0) {
                    temporary.delete();
                }
            }
        }
        Log.w(TAG, "Unable to update rule set " + displayName + ", using bundled copy");
        return false;
    }

    /**
     * Returns the first manifest that parses from any endpoint. If every endpoint fails, the last
     * error is rethrown; if endpointCandidates yields nothing, an IllegalStateException is thrown
     * instead.
     */
    public static ArrayList fetchManifest(File rulesDir) throws Exception {
        Exception lastError = null;
        for (String url : SessionTokenStore.endpointCandidates("/api/clients/rules/manifest")) {
            try {
                return parseManifest(rulesDir, url);
            } catch (Exception failure) {
                lastError = failure;
                Log.w(TAG, "Unable to read rule manifest from " + url, failure);
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IllegalStateException("No rule manifest URL available");
    }

    /**
     * Builds one download entry per rule set named in the routing table, plus the .zlr package
     * when the manifest offers one. Throws when the reply is not 200, when "files" is missing or
     * empty, or when no entry could be built.
     */
    public static ArrayList parseManifest(File rulesDir, String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("X-VPN01-Platform","android");
            connection.setRequestProperty("X-VPN01-App-Token","YOUR_APP_TOKEN");
            connection.connect();
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            JSONObject document = new JSONObject(new String(readStream(connection.getInputStream()), StandardCharsets.UTF_8));
            JSONArray files = document.optJSONArray("files");
            if (files == null || files.length() == 0) {
                throw new IllegalStateException("empty rule manifest");
            }
            // The routing table is saved before it is loaded, so the rule-set list below comes
            // from this manifest. When clientRouting is absent, the file kept on disk is used.
            saveClientRouting(document.optJSONObject("clientRouting"), rulesDir);
            RuleRoutingTable routing = RuleRoutingTable.loadFromDirectory(rulesDir);
            ArrayList result = new ArrayList();
            for (String ruleSet : routing.ruleSets) {
                JSONObject selected = null;
                // Takes the first entry whose "name" matches; later duplicates are ignored.
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.optJSONObject(i);
                    if (item != null && ruleSet.equals(item.optString("name"))) {
                        selected = item;
                        break;
                    }
                }
                if (selected == null) {
                    Log.w(TAG, "rule manifest missing " + ruleSet + ", skipped");
                    continue;
                }
                // Prefers "apiPath" and falls back to "path". A missing path gives "" and still
                // yields an entry.
                String path = selected.optString("apiPath", selected.optString("path", ""));
                result.add(new ServerDescriptor(
                    ruleSet,
                    path,
                    selected.optString("sha256", ""),
                    ruleSet + ".srs"
                ));
            }
            JSONObject zebraCorePackage = document.optJSONObject("zebraCorePackage");
            // The package entry is added only when its filename is exactly "zebracore-rules.zlr"
            // and it has a path. It goes last and carries the manifest's top-level "version",
            // which later becomes the package's version file.
            if (zebraCorePackage != null && "zebracore-rules.zlr".equals(zebraCorePackage.optString("filename"))) {
                String zlrPath = zebraCorePackage.optString("apiPath", zebraCorePackage.optString("path", ""));
                if (!zlrPath.isEmpty()) {
                    result.add(new ServerDescriptor(
                        "zebracore-rules",
                        zlrPath,
                        zebraCorePackage.optString("sha256", ""),
                        "zebracore-rules.zlr",
                        document.optString("version", "")
                    ));
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
            throw new IllegalStateException("no usable rule in manifest");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs a user-triggered update and reports failure by throwing IllegalStateException with a
     * message for the user.
     */
    public static void updateRulesManually(ContextWrapper activity) {
        File rules = new File(activity.getFilesDir(), "rules");
        // The directory is checked before the flag is claimed, so this early throw never leaves
        // updating set.
        if (!rules.exists() && !rules.mkdirs()) {
            throw new IllegalStateException("无法创建规则目录，请稍后重试");
        }
        // compareAndSet lets only one caller in; a second caller throws at once, and the finally
        // block clears the flag for the next run.
        if (!updating.compareAndSet(false, true)) {
            throw new IllegalStateException("规则包正在更新，请稍后再试");
        }
        try {
            // Bundled .srs files are seeded first, so each rule exists even if every download
            // below fails.
            copyBundledSrsRules(activity, rules);
            ArrayList targets;
            try {
                targets = fetchManifest(rules);
            } catch (Exception failure) {
                Log.w(TAG, "Manual rule update could not read the manifest", failure);
                throw new IllegalStateException("规则包更新失败：无法获取规则清单，请检查网络后重试");
            }
            boolean sourceChanged = false;
            boolean zlrFound = false;
            boolean zlrUpdated = false;
            for (Object item : targets) {
                ServerDescriptor next = (ServerDescriptor) item;
                boolean updated = downloadRule(next, new File(rules, next.fileName));
                sourceChanged |= updated;
                if ("zebracore-rules.zlr".equals(next.fileName)) {
                    zlrFound = true;
                    // The last .zlr entry decides the outcome; parseManifest adds at most one.
                    zlrUpdated = updated;
                }
            }
            // Any successful download stamps last_update_ms, which makes updateRulesIfStale skip
            // its run for the next 24 hours.
            if (sourceChanged) {
                activity.getSharedPreferences("daguo_rules", 0)
                    .edit()
                    .putLong("last_update_ms", System.currentTimeMillis())
                    .apply();
            }
            if (!zlrFound) {
                throw new IllegalStateException("规则包更新失败：规则清单里没有可用的规则包");
            }
            // Updated .srs files stay installed even when the package step fails and this throws.
            if (!zlrUpdated) {
                throw new IllegalStateException("规则包更新失败：下载或校验未通过，已保留当前规则");
            }
        } finally {
            updating.set(false);
        }
    }

    /**
     * Accepts the package only when policy.checkAccess returns TRUE; null or false is rejected.
     * The installed package is moved to zebracore-rules.previous.zlr before the new one takes its
     * name, and resolveActiveRulePackage tries that file last.
     */
    public static synchronized boolean installZebraCorePackage(File rulesDir, byte[] content, String expectedVersion, ZebraFilePolicy policy) {
        File temporary = new File(rulesDir, "zebracore-rules.zlr.download");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(content);
            }
            Boolean policyResult = policy.checkAccess(temporary);
            if (!Boolean.TRUE.equals(policyResult)) {
                Log.w(TAG, "Downloaded rule package not accepted by ZebraCore validation (verdict=" + policyResult + ")");
                return false;
            }
            File target = new File(rulesDir, "zebracore-rules.zlr");
            File backup = new File(rulesDir, "zebracore-rules.previous.zlr");
            // Keep the currently installed package (and its version file) as the fallback copy.
            if (target.isFile()) {
                backup.delete();
                versionFileOf(backup).delete();
                if (!target.renameTo(backup)) {
                    throw new IOException("unable to keep previous rule package");
                }
                File targetVersion = versionFileOf(target);
                // When the version file cannot follow the package to the backup name, it is
                // deleted so it never sits beside a different package.
                if (targetVersion.isFile() && !targetVersion.renameTo(versionFileOf(backup))) {
                    targetVersion.delete();
                }
            }
            // A stale version file is cleared before the rename, so a failure below leaves no
            // version that describes another package.
            versionFileOf(target).delete();
            if (!temporary.renameTo(target)) {
                throw new IOException("unable to install rule package");
            }
            writeVersionFile(target, expectedVersion);
            return true;
        } catch (Exception failure) {
            Log.w(TAG, "Unable to install downloaded rule package", failure);
            return false;
        } finally {
            // Runs on every path; after a successful rename the temporary file no longer exists,
            // so this deletes nothing.
            temporary.delete();
        }
    }

    /**
     * A null routing object, or a directory that cannot be created, leaves the existing
     * client-routing.json untouched. Write errors are only logged, never thrown.
     */
    public static void saveClientRouting(JSONObject routing, File rulesDir) {
        try {
            if (routing == null || (!rulesDir.isDirectory() && !rulesDir.mkdirs())) {
                return;
            }
            File target = new File(rulesDir, "client-routing.json");
            File temporary = new File(rulesDir, "client-routing.json.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(routing.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(target)) {
                temporary.delete();
                Log.w(TAG, "无法落盘规则归属表");
            }
        } catch (Exception failure) {
            Log.w(TAG, "落盘规则归属表失败,下次拼配置会回落兜底", failure);
        }
    }

    /**
     * Reads to end of stream and closes the input through the try-with-resources alias.
     */
    public static byte[] readStream(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns the trimmed version text, or "" when the file is missing, larger than 256 bytes, or
     * unreadable. "" compares below any other version in resolveActiveRulePackage.
     */
    public static String readVersionFile(File rulePackage) {
        File versionFile = versionFileOf(rulePackage);
        if (!versionFile.isFile() || versionFile.length() > 256) {
            return "";
        }
        try (InputStream input = new FileInputStream(versionFile)) {
            return new String(readStream(input), StandardCharsets.UTF_8).trim();
        } catch (Exception failure) {
            return "";
        }
    }

    public static String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder builder = new StringBuilder();
        for (byte item : digest) {
            // The mask turns each signed byte into 0..255, for example -1 becomes "ff"; 32 digest
            // bytes give 64 hex characters.
            builder.append(String.format("%02x", item & 255));
        }
        return builder.toString();
    }

    /**
     * Background update, skipped while less than 86400000 ms (24 hours) have passed since
     * last_update_ms. A missing key reads as 0, so the first call always runs.
     */
    public static void updateRulesIfStale(Context context, File rules) {
        boolean sourceChanged = false;
        SharedPreferences preferences = context.getSharedPreferences("daguo_rules", 0);
        long now = System.currentTimeMillis();
        if (now - preferences.getLong("last_update_ms", 0L) < 86400000L) {
            return;
        }
        ArrayList targets;
        try {
            targets = fetchManifest(rules);
        } catch (Exception failure) {
            Log.w(TAG, "Unable to read rule manifest, fallback to static rule paths", failure);
            targets = new ArrayList();
            // Without a manifest, each routed rule set is fetched from "/android/rules/<name>.srs"
            // with an empty sha256. For example "acl-google" becomes
            // "/android/rules/acl-google.srs", and no package entry is built.
            RuleRoutingTable fallbackRouting = RuleRoutingTable.loadFromDirectory(rules);
            for (String ruleSet : fallbackRouting.ruleSets) {
                targets.add(new ServerDescriptor(
                    ruleSet,
                    MessageFormatter.joinThree("/android/rules/", ruleSet, ".srs"),
                    "",
                    MessageFormatter.join(ruleSet, ".srs")
                ));
            }
        }
        for (Object item : targets) {
            ServerDescriptor next = (ServerDescriptor) item;
            if (downloadRule(next, new File(rules, next.fileName))) {
                sourceChanged = true;
            }
        }
        // The stamp uses the time captured at the start and is written only when something
        // downloaded, so a run that changes nothing is retried on the next call.
        if (sourceChanged) {
            preferences.edit().putLong("last_update_ms", now).apply();
        }
    }

    /**
     * Returns the package to load, or null when none is usable. It holds the class lock so
     * installZebraCorePackage cannot rotate files while candidates are being checked.
     */
    public static File resolveActiveRulePackage(DaguoVpnService service) {
        File rules = new File(service.getFilesDir(), "rules");
        if (!rules.isDirectory() && !rules.mkdirs()) {
            Log.w(TAG, "Unable to create rules directory: " + rules);
            return null;
        }
        Context appContext = service.getApplicationContext() != null
            ? service.getApplicationContext()
            : service;
        RuleSetVersionReader bundledVersion = new RuleSetVersionReader(appContext, 1);
        ZebraFilePolicy policy = new ZebraFilePolicy();
        synchronized (DaguoRuleSet.class) {
            File remotePackage = new File(rules, "zebracore-rules.zlr");
            File previousPackage = new File(rules, "zebracore-rules.previous.zlr");
            File bundledPackage = new File(rules, "zebracore-rules.bundled.zlr");
            String bundledVersionText = bundledVersion.readVersion();
            // The bundled copy is rebuilt when it is missing, shorter than 41 bytes, or its
            // version file differs from the asset's version.
            if (!bundledPackage.isFile()
                || bundledPackage.length() < 41
                || !bundledVersionText.equals(readVersionFile(bundledPackage))) {
                File freshBundledPackage = copyBundledZlr(rules, bundledVersion);
                if (freshBundledPackage != null) {
                    bundledPackage = freshBundledPackage;
                } else if (!bundledPackage.isFile()) {
                    bundledPackage = null;
                }
            }
            String remoteVersion = readVersionFile(remotePackage);
            String bundledPackageVersion = bundledPackage == null ? "" : readVersionFile(bundledPackage);
            // Try the newer of the downloaded and bundled packages first, then the previous download.
            ArrayList candidates = new ArrayList();
            // Versions are compared as plain strings. Remote "" against bundled "x" puts the
            // bundled package first; when both are "", the downloaded package comes first because
            // the result is 0.
            if (remoteVersion.compareTo(bundledPackageVersion) >= 0) {
                candidates.add(remotePackage);
                candidates.add(bundledPackage);
            } else {
                candidates.add(bundledPackage);
                candidates.add(remotePackage);
            }
            candidates.add(previousPackage);
            for (Object item : candidates) {
                File candidate = (File) item;
                if (candidate == null) {
                    continue;
                }
                // isValidPackage deletes a package the policy rejects, so a rejected download is
                // gone by the next call.
                if (isValidPackage(candidate, policy)) {
                    return candidate;
                }
                // Only the bundled candidate gets a second chance, by copying it again from the
                // assets.
                if (candidate == bundledPackage) {
                    File rebuiltBundledPackage = copyBundledZlr(rules, bundledVersion);
                    if (rebuiltBundledPackage != null && isValidPackage(rebuiltBundledPackage, policy)) {
                        return rebuiltBundledPackage;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Rejects files under 41 bytes and deletes any file the policy explicitly rejects, together
     * with its version file. A null verdict still counts as valid here, unlike in
     * installZebraCorePackage.
     */
    public static boolean isValidPackage(File rulePackage, ZebraFilePolicy policy) {
        if (!rulePackage.isFile() || rulePackage.length() < 41) {
            return false;
        }
        Boolean policyResult = policy.checkAccess(rulePackage);
        if (policyResult != null && !policyResult) {
            Log.w(TAG, "Rule package rejected by ZebraCore validation, deleting " + rulePackage.getName());
            rulePackage.delete();
            versionFileOf(rulePackage).delete();
            return false;
        }
        return true;
    }

    /**
     * For example rules/zebracore-rules.zlr maps to rules/zebracore-rules.zlr.version.
     */
    public static File versionFileOf(File rulePackage) {
        return new File(rulePackage.getPath() + ".version");
    }

    /**
     * Leaves the input open; callers close it in their own try-with-resources.
     */
    public static void copyStreamTo(File target, InputStream input) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Null is written as an empty version. The text is trimmed, so readVersionFile returns it
     * unchanged, and it is written through a ".version.tmp" file and renamed into place.
     */
    public static void writeVersionFile(File rulePackage, String version) throws IOException {
        File versionFile = versionFileOf(rulePackage);
        File temporary = new File(versionFile.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write((version == null ? "" : version.trim()).getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(versionFile)) {
            temporary.delete();
            throw new IOException("unable to record rule package version");
        }
    }

}
