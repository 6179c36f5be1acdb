/*
 * Keeps the rules directory under the app's files dir filled with .srs rule sets copied from APK
 * assets, and picks a zlr rule package from three files: a downloaded copy, a baseline copied from
 * assets, and a previous backup. prepare copies the assets on the caller's thread and then, unless
 * the user setting turns it off, starts one background thread. At most once per 24 hours that
 * thread fetches a JSON manifest, builds the list of files to fetch (falling back to static paths
 * from RuleRoutingTable) and downloads each one, checking sha256 when a hash is given. forceUpdate
 * does the same at once, and both share UPDATE_IN_FLIGHT so only one refresh writes files at a
 * time. Each zlr package has a ".version" sidecar file, and package selection and installation are
 * synchronized on the class and checked through ZebraCoreRuntime.
 */
package com.torbeno.cloud;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintains the local rule-set cache.
 *
 * <p>Bundled rules are copied first so the app can always start on a fresh install, then they are
 * refreshed from the server at most once a day.</p>
 */
final class RuleSetManager {
    /**
     * PREFS stores only the last successful refresh time, while MAIN_PREFS holds the user toggle
     * read by autoUpdateEnabled.
     */
    private static final String PREFS = "daguo_rules";
    private static final String MAIN_PREFS = "daguo_cloud";
    private static final String PREF_LAST_UPDATE = "last_update_ms";
    private static final String PREF_AUTO_UPDATE_RULES = "autoUpdateRules";
    private static final String TAG = "DaguoRuleSet";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, compared against now minus PREF_LAST_UPDATE in
     * updateRulesIfNeeded.
     */
    private static final long UPDATE_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Process-wide guard taken with compareAndSet and cleared in a finally block; a second caller
     * does not wait: the background path returns silently and forceUpdate throws.
     */
    private static final AtomicBoolean UPDATE_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * These timeouts apply to each attempt against each candidate URL, so the worst-case wait
     * grows with the number of candidates.
     */
    private static final int CONNECT_TIMEOUT_MS = 6_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private RuleSetManager() {
    }

    /**
     * 单个规则文件的下载描述。
     *
     * <p>拉线上 manifest 时由 {@link #fetchManifestRuleFiles} 解析 manifest 产出；网络失败时由
     * {@link #resolveRuleFiles} 用兜底名单（{@link RuleRoutingTable}）+ 静态路径合成（{@code sha256} 留空，
     * 意味着下载内容不校验哈希）。{@code name} 不含 .srs 后缀，例如 acl-ai；filename 才带 .srs。</p>
     */
    private static final class RuleFile {
        /**
         * Rule-set name without the .srs suffix, used to match manifest entries and in log lines.
         */
        final String name;
        /**
         * API path expanded by AppConfig.candidateApiUrls; request headers are added only when it
         * starts with "/api/clients/rules/".
         */
        final String path;
        /**
         * Stored as trimmed lowercase hex so it can be compared directly with sha256() output; ""
         * means an .srs file is not hash-checked, and it makes downloadRule skip the zlr package.
         */
        final String sha256;
        /**
         * Target file name in the rules directory; the value "zebracore-rules.zlr" routes the
         * download to installDownloadedPackage instead of a plain file write.
         */
        final String filename;
        /** ZebraCore 规则包版本,srs 规则集留空 */
        final String version;

        /**
         * .srs entries carry no version, so they get "".
         */
        RuleFile(String name, String path, String sha256, String filename) {
            this(name, path, sha256, filename, "");
        }

        RuleFile(String name, String path, String sha256, String filename, String version) {
            this.name = name;
            this.path = path;
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(java.util.Locale.US);
            this.filename = filename;
            this.version = version != null ? version.trim() : "";
        }
    }

    /**
     * 内置 srs 规则集名称(不含 .srs 后缀),从 APK 资产 rules/ 拷入规则目录。
     */
    static final String[] RULE_SET_NAMES = {
            "acl-local", "acl-banad", "acl-banprogramad", "acl-banad-company",
            "acl-apple", "acl-apple-tv", "acl-microsoft", "acl-onedrive", "acl-bing",
            "acl-china-domain", "acl-china-ip", "acl-china-media", "acl-china-onekey",
            "acl-google-cn", "acl-steam-cn", "acl-download", "acl-game-download",
            "acl-google", "acl-google-fcm", "acl-telegram", "acl-github",
            "acl-proxy-gfw", "acl-proxy-lite", "acl-proxy-media",
            "acl-ai", "acl-claude", "acl-claude-ai", "acl-gemini", "acl-ai-egress",
            "acl-youtube", "acl-youtube-music", "acl-netflix", "acl-netflix-ip",
            "acl-disney", "acl-tiktok", "acl-twitter", "acl-facebook", "acl-instagram",
            "acl-whatsapp", "acl-spotify", "acl-steam", "acl-binance", "acl-crypto"
    };

    /**
     * Only builds the path; prepare, forceUpdate and zebraCorePackage create the directory when it
     * is missing.
     */
    static File rulesDir(Context context) {
        return new File(context.getFilesDir(), "rules");
    }

    /**
     * Returns null when the directory cannot be created or no candidate passes; otherwise returns
     * whichever file selectZebraCorePackage accepts under runtime validation.
     */
    static File zebraCorePackage(Context context) {
        File rulesDir = rulesDir(context);
        if (!rulesDir.isDirectory() && !rulesDir.mkdirs()) {
            Log.w(TAG, "Unable to create rules directory: " + rulesDir);
            return null;
        }
        PackageValidator validator = RuleSetManager::validateWithRuntime;
        return selectZebraCorePackage(rulesDir, bundledPackage(context), validator);
    }

    /**
     * 交给 ZebraCore 运行时校验：通过返回 TRUE；运行时能校验但未通过返回 FALSE；
     * 无法校验时返回 null，由调用方放行。
     */
    private static Boolean validateWithRuntime(File file) {
        // A pass wins outright; a failure counts as a rejection only when the runtime says it can
        // validate packages, otherwise null lets usablePackage accept the file on size alone.
        if (ZebraCoreRuntime.validateRulePackage(file.getAbsolutePath())) return Boolean.TRUE;
        return ZebraCoreRuntime.canValidateRulePackages() ? Boolean.FALSE : null;
    }

    /** 内置包版本读取结果(只读一次 manifest.json) */
    private static volatile String bundledVersionCache;

    /** APK 资产内置的 zlr 规则包,版本取自资产 rules/manifest.json 的 version 字段。 */
    private static BundledPackage bundledPackage(Context context) {
        // The anonymous BundledPackage captures the application context rather than the caller's;
        // it falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new BundledPackage() {
            @Override
            public InputStream open() throws IOException {
                return appContext.getAssets().open("rules/" + ZEBRACORE_PACKAGE);
            }

            @Override
            public String version() {
                // The cache is static, so after the first completed read every BundledPackage
                // returns the stored value, including "" when reading the asset manifest failed.
                String cached = bundledVersionCache;
                if (cached != null) {
                    return cached;
                }
                String version = "";
                try (InputStream input = appContext.getAssets().open("rules/manifest.json")) {
                    version = new JSONObject(new String(readAll(input), StandardCharsets.UTF_8))
                            .optString("version", "").trim();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to read bundled rule manifest version", e);
                }
                bundledVersionCache = version;
                return version;
            }
        };
    }

    /**
     * 内置 zlr 规则包在规则目录中的拷贝,用作"基线":
     * 行为版本不落后于下载缓存时优先使用,无需联网。
     */
    private static final String BUNDLED_PACKAGE = "zebracore-rules.bundled.zlr";

    /**
     * Lets selectZebraCorePackage be driven by a source other than APK assets; version() must not
     * return null because ensureBundledCopy calls equals on it.
     */
    interface BundledPackage {
        InputStream open() throws IOException;

        /** 内置包版本;读不到时为 "" */
        String version();
    }

    /**
     * 选出当前应使用的规则包:版本较新者优先(相同时用下载缓存),不可用或校验拒收时
     * 依次回退到另一包和 previous 备份,都不可用时返回 null。
     * bundled==null 时不从资产拷贝基线,只使用已有文件。
     */
    static synchronized File selectZebraCorePackage(File rulesDir, BundledPackage bundled, PackageValidator validator) {
        File current = new File(rulesDir, ZEBRACORE_PACKAGE);
        File previous = new File(rulesDir, PREVIOUS_PACKAGE);
        // This may recopy the baseline from assets before versions are read; it is null when there
        // is no baseline at all.
        File bundledCopy = ensureBundledCopy(rulesDir, bundled);

        // A missing sidecar reads as "": with current "" and baseline "3", "".compareTo("3") < 0,
        // so the baseline is tried first; with both "", current goes first, and if that file is
        // absent usablePackage fails and the baseline follows.
        String currentVer = readVersion(current);
        String bundledVer = bundledCopy == null ? "" : readVersion(bundledCopy);
        List<File> candidates = new ArrayList<>();
        // 版本按字典序比较;缓存不落后于基线才优先用缓存
        if (currentVer.compareTo(bundledVer) >= 0) {
            candidates.add(current);
            candidates.add(bundledCopy);
        } else {
            candidates.add(bundledCopy);
            candidates.add(current);
        }
        // The backup is always last and is used only when both other candidates fail.
        candidates.add(previous);
        for (File candidate : candidates) {
            // bundledCopy is null when no baseline exists and none could be copied.
            if (candidate == null) continue;
            if (usablePackage(candidate, validator)) return candidate;
            // usablePackage has already deleted the rejected baseline; it is recopied once, and if
            // the fresh copy is rejected too it is deleted again and the loop moves on to the next
            // candidate.
            if (candidate == bundledCopy && bundled != null) {
                // 基线拷贝被拒收删除后,从资产重新拷贝一次再试
                File recopied = copyBundledPackage(rulesDir, bundled);
                if (recopied != null && usablePackage(recopied, validator)) return recopied;
            }
        }
        return null;
    }

    /**
     * Files shorter than MIN_PACKAGE_BYTES are refused without calling the validator and are not
     * deleted; a FALSE verdict deletes the file and its sidecar; a null verdict, or no validator,
     * accepts the file.
     */
    private static boolean usablePackage(File file, PackageValidator validator) {
        if (!file.isFile() || file.length() < MIN_PACKAGE_BYTES) return false;
        Boolean verdict = validator == null ? null : validator.validate(file);
        if (verdict != null && !verdict) {
            Log.w(TAG, "Rule package rejected by ZebraCore validation, deleting " + file.getName());
            deleteWithVersion(file);
            return false;
        }
        return true;
    }

    /**
     * 基线拷贝维护:缺失、过小或版本与内置包不符时从 APK 资产重拷(原子 rename),拷贝版本跟随写入;
     * 重拷失败时沿用已存在的旧拷贝。
     */
    private static File ensureBundledCopy(File rulesDir, BundledPackage bundled) {
        File fallback = new File(rulesDir, BUNDLED_PACKAGE);
        // Without a package source, an existing copy is used as is, with no version or size check.
        if (bundled == null) {
            return fallback.isFile() ? fallback : null;
        }
        String bundledVer = bundled.version();
        // The copy is kept only if it exists, has at least the minimum size and its sidecar
        // matches the asset version. If the asset version is "" and there is no sidecar, both read
        // "", so an existing copy is kept.
        boolean copyOk = fallback.isFile()
                && fallback.length() >= MIN_PACKAGE_BYTES
                && bundledVer.equals(readVersion(fallback));
        if (copyOk) return fallback;
        File copied = copyBundledPackage(rulesDir, bundled);
        // If recopying fails, any older copy on disk is still returned, even though its version
        // differs.
        return copied != null ? copied : (fallback.isFile() ? fallback : null);
    }

    /**
     * Streams the asset to a .tmp file, deletes the old copy and its sidecar so File.renameTo does
     * not hit an existing target, then renames and writes the version. If writeVersion throws, the
     * copy stays in place without a sidecar and this returns null.
     */
    private static File copyBundledPackage(File rulesDir, BundledPackage bundled) {
        File fallback = new File(rulesDir, BUNDLED_PACKAGE);
        File temp = new File(rulesDir, BUNDLED_PACKAGE + ".tmp");
        try (InputStream input = bundled.open()) {
            writeStream(input, temp);
            deleteWithVersion(fallback);
            if (!temp.renameTo(fallback)) throw new IOException("rename failed");
            writeVersion(fallback, bundled.version());
            return fallback;
        } catch (Exception e) {
            temp.delete();
            Log.w(TAG, "Unable to copy bundled ZebraCore rule package", e);
            return null;
        }
    }

    /**
     * 下载到的新包原子安装:装入候选包 → 校验 → 旧缓存降为 previous。
     * 返回是否校验通过并安装成功;校验结果不是 TRUE 时拒收。
     */
    static synchronized boolean installDownloadedPackage(File rulesDir, byte[] content, String manifestVersion, PackageValidator validator) {
        // The ".download" file is removed in finally; after a successful rename nothing is left at
        // that path, so the delete has no effect.
        File candidate = new File(rulesDir, ZEBRACORE_PACKAGE + ".download");
        try {
            try (FileOutputStream output = new FileOutputStream(candidate)) {
                output.write(content);
            }
            // Stricter than usablePackage: only TRUE installs, so a runtime that cannot validate
            // (null) causes the download to be refused.
            Boolean verdict = validator == null ? null : validator.validate(candidate);
            if (!Boolean.TRUE.equals(verdict)) {
                Log.w(TAG, "Downloaded rule package not accepted by ZebraCore validation (verdict=" + verdict + ")");
                return false;
            }
            File current = new File(rulesDir, ZEBRACORE_PACKAGE);
            File previous = new File(rulesDir, PREVIOUS_PACKAGE);
            // The current package becomes the backup. The old backup and its sidecar are deleted
            // first; if the current sidecar cannot be renamed it is deleted, so the backup then
            // reads version "".
            if (current.isFile()) {
                deleteWithVersion(previous);
                if (!current.renameTo(previous)) throw new IOException("unable to keep previous rule package");
                File currentVersion = versionFile(current);
                if (currentVersion.isFile() && !currentVersion.renameTo(versionFile(previous))) currentVersion.delete();
            }
            // Clears any leftover sidecar, so a version exists only once writeVersion succeeds for
            // the new file.
            versionFile(current).delete();
            if (!candidate.renameTo(current)) throw new IOException("unable to install rule package");
            // If this throws, the new package is already in place but the catch returns false and
            // the package reads version "".
            writeVersion(current, manifestVersion);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to install downloaded rule package", e);
            return false;
        } finally {
            candidate.delete();
        }
    }

    /** 读取规则包旁的版本文件;缺失、过大或读不到时返回 "" */
    static String readVersion(File rulesFile) {
        File versionFile = versionFile(rulesFile);
        // Caps the sidecar at 256 bytes; a larger file is treated as missing.
        if (!versionFile.isFile() || versionFile.length() > 256) return "";
        try (InputStream input = new FileInputStream(versionFile)) {
            return new String(readAll(input), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Writes to "<sidecar>.tmp" and renames it so readers see either the old sidecar or the whole
     * new one; null is stored as "".
     */
    private static void writeVersion(File rulesFile, String manifestVersion) throws IOException {
        File versionFile = versionFile(rulesFile);
        File temp = new File(versionFile.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write((manifestVersion == null ? "" : manifestVersion.trim()).getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(versionFile)) {
            temp.delete();
            throw new IOException("unable to record rule package version");
        }
    }

    private static File versionFile(File rulesFile) {
        return new File(rulesFile.getPath() + VERSION_SUFFIX);
    }

    /**
     * The results of both deletes are ignored; missing files are fine.
     */
    private static void deleteWithVersion(File rulesFile) {
        rulesFile.delete();
        versionFile(rulesFile).delete();
    }

    /**
     * Does not close input; every caller opens the stream in try-with-resources.
     */
    private static void writeStream(InputStream input, File target) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    static void prepare(Context context) {
        File dir = rulesDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Unable to create rules directory: " + dir);
            return;
        }
        // Asset copying runs on the calling thread before any network work, so rule files exist
        // even offline.
        copyBundledRules(context, dir);
        // 用户可关掉"自动更新规则"(默认开),关时只用内置与已缓存的规则,不启动后台联网更新。
        if (autoUpdateEnabled(context)) {
            // The application context is handed to the worker thread so it does not keep the
            // caller's context alive.
            updateRulesInBackground(context.getApplicationContext(), dir);
        } else {
            Log.i(TAG, "Auto rule update disabled by user; skipping background refresh");
        }
    }

    /** 用户关闭"自动更新规则"时回退到内置+旧缓存本地工作，不联网刷新（默认开）。 */
    private static boolean autoUpdateEnabled(Context context) {
        return context.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_AUTO_UPDATE_RULES, true);
    }

    private static void updateRulesInBackground(Context context, File dir) {
        // If any refresh (background or manual) is already running, this call does nothing and is
        // not queued.
        if (!UPDATE_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        // The finally block releases the flag however the update ends, so later calls can start a
        // new refresh.
        new Thread(() -> {
            try {
                updateRulesIfNeeded(context, dir);
            } catch (Exception e) {
                Log.w(TAG, "Background rule update failed", e);
            } finally {
                UPDATE_IN_FLIGHT.set(false);
            }
        }, "daguo-rule-update").start();
    }

    /**
     * 手动更新：忽略 24h 间隔立即从线上同步规则。
     *
     * <p>与后台更新共用 {@link #UPDATE_IN_FLIGHT},占不到就抛"正在更新",不会与后台更新同时改写
     * 同一批规则文件。manifest 读不到、清单里没有 zlr 规则包或规则包下载/校验未通过时,抛出带中文
     * 提示的异常,当前规则保留。</p>
     */
    static void forceUpdate(Context context) throws Exception {
        File dir = rulesDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建规则目录，请稍后重试");
        }
        // The flag is taken only after the directory exists; a busy flag becomes a user-facing
        // message instead of waiting.
        if (!UPDATE_IN_FLIGHT.compareAndSet(false, true)) {
            throw new IllegalStateException("规则包正在更新，请稍后再试");
        }
        try {
            // Missing .srs files are restored from assets before any network call, so they exist
            // even if the update fails.
            copyBundledRules(context, dir);
            // 读取 manifest 单独 try、转成带中文上下文的异常，别让远端裸英文错误漏到用户提示里。
            List<RuleFile> files;
            try {
                files = fetchManifestRuleFiles(dir);
            } catch (Exception manifestError) {
                Log.w(TAG, "Manual rule update could not read the manifest", manifestError);
                throw new IllegalStateException("规则包更新失败：无法获取规则清单，请检查网络后重试");
            }
            // 任一规则更新成功即记录更新时间;但只有 zlr 规则包下载安装成功才算手动更新成功。
            boolean anyChanged = false;
            boolean zebraChanged = false;
            boolean zebraListed = false;
            // Every listed file is attempted even after earlier failures; zebraChanged keeps the
            // result of the package entry (the last one if it is listed twice).
            for (RuleFile file : files) {
                boolean changed = downloadRule(file, new File(dir, file.filename));
                anyChanged |= changed;
                if ("zebracore-rules.zlr".equals(file.filename)) {
                    zebraListed = true;
                    zebraChanged = changed;
                }
            }
            // The timestamp is written when anything changed, even if the package then fails and
            // this method throws, so the next background refresh waits another 24 hours.
            if (anyChanged) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(PREF_LAST_UPDATE, System.currentTimeMillis())
                        .apply();
            }
            if (!zebraListed) {
                throw new IllegalStateException("规则包更新失败：规则清单里没有可用的规则包");
            }
            if (!zebraChanged) {
                throw new IllegalStateException("规则包更新失败：下载或校验未通过，已保留当前规则");
            }
        } finally {
            // 整段持锁,与后台更新串行。
            UPDATE_IN_FLIGHT.set(false);
        }
    }

    /**
     * Appended to the full package path, for example "zebracore-rules.zlr" gives
     * "zebracore-rules.zlr.version".
     */
    static final String VERSION_SUFFIX = ".version";
    /** 低于此大小的规则包恒非法(空文件/截断) */
    private static final long MIN_PACKAGE_BYTES = 41L;
    /** 当前使用的下载 zlr 规则包文件名 */
    private static final String ZEBRACORE_PACKAGE = "zebracore-rules.zlr";
    /** 上一轮成功安装的 zlr 包备份（新包坏即回退之) */
    private static final String PREVIOUS_PACKAGE = "zebracore-rules.previous.zlr";

    /** zlr 包校验器:true=通过,false=拒收,null=无法校验 */
    interface PackageValidator {
        Boolean validate(File file);
    }

    /**
     * Failures are per file: one missing asset is logged and the remaining names are still copied.
     */
    private static void copyBundledRules(Context context, File dir) {
        for (String rule : RULE_SET_NAMES) {
            copyBundledAsset(context, dir, rule + ".srs");
        }
    }

    private static void copyBundledAsset(Context context, File dir, String srsName) {
        File target = new File(dir, srsName);
        // A zero-length file counts as missing and is recopied; any non-empty file, bundled or
        // downloaded, is left alone.
        if (target.isFile() && target.length() > 0) {
            return;
        }
        File temp = new File(dir, srsName + ".tmp");
        try (InputStream input = context.getAssets().open("rules/" + srsName)) {
            writeStream(input, temp);
            // On failure the target stays absent or unchanged, and the partial .tmp file is
            // removed in the catch.
            if (!temp.renameTo(target)) {
                throw new IOException("rename failed");
            }
        } catch (Exception e) {
            temp.delete();
            Log.w(TAG, "Unable to copy bundled rule asset " + srsName, e);
        }
    }

    private static void updateRulesIfNeeded(Context context, File dir) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // PREF_LAST_UPDATE defaults to 0, so on first run now − 0 exceeds the interval and the
        // refresh proceeds.
        if (now - prefs.getLong(PREF_LAST_UPDATE, 0L) < UPDATE_INTERVAL_MS) {
            return;
        }

        boolean updated = false;
        for (RuleFile rule : resolveRuleFiles(dir)) {
            // Every file is attempted; the timestamp moves only if at least one changed, so a
            // round where everything fails is retried on the next prepare.
            updated |= downloadRule(rule, new File(dir, rule.filename));
        }
        if (updated) {
            prefs.edit().putLong(PREF_LAST_UPDATE, now).apply();
        }
    }

    /**
     * 解析这一轮要下载的规则文件清单：
     *
     * <ol>
     *   <li>线上 manifest（主路径，可带 sha256 校验）</li>
     *   <li>静态路径兜底 {@link RuleRoutingTable}：{@code /android/rules/<name>.srs} + 空 sha256（不校验哈希），
     *       manifest 拉不到时使用。</li>
     * </ol>
     */
    private static List<RuleFile> resolveRuleFiles(File dir) {
        // On manifest failure the fallback below builds only .srs entries, so the zlr package is
        // updated only through a manifest.
        try {
            return fetchManifestRuleFiles(dir);
        } catch (Exception e) {
            Log.w(TAG, "Unable to read rule manifest, fallback to static rule paths", e);
        }
        List<RuleFile> out = new ArrayList<>();
        for (String name : RuleRoutingTable.loadFromDirectory(dir).ruleSets) {
            // Fallback entries have an empty sha256, so their content is written without a hash
            // check.
            out.add(new RuleFile(name, "/android/rules/" + name + ".srs", "", name + ".srs"));
        }
        return out;
    }

    /** 规则清单 manifest 按候选 endpoint 依次尝试,全部失败时抛出最后一个错误。 */
    private static List<RuleFile> fetchManifestRuleFiles(File dir) throws Exception {
        Exception last = null;
        // Candidate URLs are tried in the order AppConfig returns them; the first manifest that
        // parses and yields rules wins.
        for (String url : AppConfig.candidateApiUrls("/api/clients/rules/manifest")) {
            try {
                return fetchManifestRuleFilesFrom(url, dir);
            } catch (Exception e) {
                Log.w(TAG, "Unable to read rule manifest from " + url, e);
                last = e;
            }
        }
        // last stays null only when there are no candidate URLs at all.
        throw last != null ? last : new IllegalStateException("No rule manifest URL available");
    }

    private static List<RuleFile> fetchManifestRuleFilesFrom(String url, File dir) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("X-VPN01-Platform", "android");
            connection.setRequestProperty("X-VPN01-App-Token", "YOUR_APP_TOKEN");
            connection.connect();
            // Any non-200 status throws, so fetchManifestRuleFiles moves to the next candidate.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            JSONObject root = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
            JSONArray files = root.optJSONArray("files");
            // A missing or empty "files" array fails the whole manifest, even if a
            // zebraCorePackage entry is present.
            if (files == null || files.length() == 0) {
                throw new IllegalStateException("empty rule manifest");
            }
            // 顺手落盘 manifest 附带的线路归属表,再按其规则集名单收集下载项。
            persistClientRouting(root.optJSONObject("clientRouting"), dir);
            RuleRoutingTable localRouting = RuleRoutingTable.loadFromDirectory(dir);
            List<RuleFile> out = new ArrayList<>();
            // The download list comes from the local routing table's names, not from the manifest;
            // manifest entries not named there are ignored, and for each name only the first
            // matching entry is used.
            for (String ruleSetName : localRouting.ruleSets) {
                JSONObject entry = null;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject candidate = files.optJSONObject(i);
                    if (candidate != null && ruleSetName.equals(candidate.optString("name"))) {
                        entry = candidate;
                        break;
                    }
                }
                if (entry == null) {
                    // manifest 暂缺此 .srs:只跳过这一项,继续收集其余规则集。
                    Log.w(TAG, "rule manifest missing " + ruleSetName + ", skipped");
                    continue;
                }
                // "apiPath" is preferred, then "path"; an entry with neither gets "", which is
                // still passed to candidateApiUrls.
                String apiPath = entry.optString("apiPath", entry.optString("path", ""));
                out.add(new RuleFile(ruleSetName, apiPath, entry.optString("sha256", ""), ruleSetName + ".srs"));
            }
            JSONObject zebra = root.optJSONObject("zebraCorePackage");
            // The package is added only when its filename is exactly the expected name and a path
            // is present; the manifest's root "version" becomes its sidecar version.
            if (zebra != null && ZEBRACORE_PACKAGE.equals(zebra.optString("filename"))) {
                String apiPath = zebra.optString("apiPath", zebra.optString("path", ""));
                if (!apiPath.isEmpty()) {
                    out.add(new RuleFile("zebracore-rules", apiPath, zebra.optString("sha256", ""), ZEBRACORE_PACKAGE, root.optString("version", "")));
                }
            }
            // Throwing here lets resolveRuleFiles fall back to static paths and lets forceUpdate
            // report a manifest failure.
            if (out.isEmpty()) {
                throw new IllegalStateException("no usable rule in manifest");
            }
            return out;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** 落盘线路归属表;失败只记日志,不中断 manifest 处理。 */
    private static void persistClientRouting(JSONObject clientRouting, File rulesDir) {
        // A null table or directory is a no-op; later reads of the table fall back to the existing
        // file or the defaults.
        if (clientRouting == null || rulesDir == null) {
            return;
        }
        try {
            if (!rulesDir.isDirectory() && !rulesDir.mkdirs()) {
                return;
            }
            File target = new File(rulesDir, "client-routing.json");
            File temp = new File(rulesDir, "client-routing.json.tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(clientRouting.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, any earlier client-routing.json stays as it was.
            if (!temp.renameTo(target)) {
                temp.delete();
                Log.w(TAG, "无法落盘规则归属表");
            }
        } catch (Exception e) {
            Log.w(TAG, "落盘规则归属表失败,下次拼配置会回落兜底", e);
        }
    }

    /**
     * Returns true only when the target file was replaced (or, for the package, installed); every
     * other outcome returns false and leaves the current file in place.
     */
    private static boolean downloadRule(RuleFile rule, File target) {
        boolean isPackage = ZEBRACORE_PACKAGE.equals(rule.filename);
        // Requires exactly 64 lowercase hex digits; the RuleFile constructor has already
        // lowercased the value, so an uppercase hash from the manifest still passes.
        if (isPackage && !rule.sha256.matches("^[0-9a-f]{64}$")) {
            // zlr 规则包缺哈希时不更新,保留现有包
            Log.w(TAG, "Rule manifest has no sha256 for " + rule.name + ", skipped");
            return false;
        }
        // 规则下载按候选 endpoint 依次尝试。
        File temp = new File(target.getParentFile(), rule.filename + ".tmp");
        for (String url : AppConfig.candidateApiUrls(rule.path)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                if (rule.path.startsWith("/api/clients/rules/")) {
                    connection.setRequestProperty("X-VPN01-Platform", "android");
                    connection.setRequestProperty("X-VPN01-App-Token", "YOUR_APP_TOKEN");
                }
                connection.connect();
                // Non-200 and empty bodies move on to the next candidate host without logging.
                if (connection.getResponseCode() != 200) {
                    // 非 200：试下一个候选主机。
                    continue;
                }
                byte[] content = readAll(connection.getInputStream());
                if (content.length <= 0) {
                    continue;
                }
                // A hash mismatch stops the whole download at once instead of trying other hosts.
                if (!rule.sha256.isEmpty() && !rule.sha256.equals(sha256(content))) {
                    // 哈希不符时直接放弃,不再试其他主机。
                    Log.w(TAG, "Rule hash mismatch: " + rule.name);
                    return false;
                }
                // The install result is returned directly, so a package refused by validation is
                // not retried from another host.
                if (isPackage) {
                    boolean installed = installDownloadedPackage(target.getParentFile(), content, rule.version, RuleSetManager::validateWithRuntime);
                    if (installed) Log.i(TAG, "Updated ZebraCore rule package " + rule.version + " from " + url);
                    return installed;
                }
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    output.write(content);
                }
                // If the temp file is empty or the rename fails, the loop continues with the next
                // URL.
                if (temp.isFile() && temp.length() > 0 && temp.renameTo(target)) {
                    Log.i(TAG, "Updated rule set: " + rule.name + " from " + url);
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to update rule set " + rule.name + " from " + url, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Only an empty temp file is removed; a non-empty one left by a failed rename is
                // truncated by the next FileOutputStream on the same path.
                if (temp.exists() && temp.length() == 0) {
                    temp.delete();
                }
            }
        }
        // Reached when every candidate failed; the file already on disk (bundled or previously
        // downloaded) stays in use.
        Log.w(TAG, "Unable to update rule set " + rule.name + ", using bundled copy");
        return false;
    }

    /** 读完并关闭输入流。 */
    private static byte[] readAll(InputStream input) throws Exception {
        // Aliasing input in try-with-resources closes the caller's stream, including connection
        // input streams.
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[16 * 1024];
            int read;
            while ((read = source.read(data)) >= 0) {
                buffer.write(data, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Produces lowercase hex, two characters per byte, 64 in total, which is the form the regex in
     * downloadRule and the RuleFile normalization expect.
     */
    private static String sha256(byte[] content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(content);
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            // The & 0xff stops sign extension, so byte −1 becomes 255 and prints as "ff" rather
            // than a long negative value.
            builder.append(String.format("%02x", item & 0xff));
        }
        return builder.toString();
    }
}
