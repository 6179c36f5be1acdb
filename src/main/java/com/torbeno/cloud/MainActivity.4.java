package com.torbeno.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;
    private JSONObject latestUpdate;
    private final AtomicBoolean updateDownloadInFlight = new AtomicBoolean(false);
    private boolean connected;
    private volatile int pageGeneration;
    static final class UpdateArchive {
        final String packageName; final long versionCode;
        final Set<String> currentSigners; final Set<String> signerLineage;
        UpdateArchive(String packageName, long versionCode, Set<String> currentSigners, Set<String> signerLineage) {
            // A null package name becomes "", which updateArchiveProblem rejects as unparseable.
            this.packageName = packageName == null ? "" : packageName;
            this.versionCode = versionCode; this.currentSigners = currentSigners; this.signerLineage = signerLineage;
        }
    }

    private JSONArray diagnosticLeakTests() throws Exception {
        JSONArray rows = new JSONArray();
        rows.put(probeAuthoritativeDnsLeak());
        // The timestamp makes each request id distinct.
        JSONObject reachability = fetchJson("/api/clients/dns/leak-test?id=android-control-" + System.currentTimeMillis(), true, "GET", 3000, 4000);
        rows.put(new JSONObject().put("name", "控制面观测").put("ok", reachability.optBoolean("ok", false)).put("detail", "控制域名直连，服务端看到IP " + reachability.optString("observedIp", "unknown")));
        boolean cloudflare = probeDohJson("https://cloudflare-dns.com/dns-query?name=www.google.com&type=A");
        rows.put(new JSONObject().put("name", "Cloudflare DoH").put("ok", cloudflare).put("detail", cloudflare ? "外部 DoH 探测可达" : "外部 DoH 探测失败"));
        boolean google = probeDohJson("https://dns.google/resolve?name=www.google.com&type=A");
        rows.put(new JSONObject().put("name", "Google DoH").put("ok", google).put("detail", google ? "外部 DoH 探测可达" : "外部 DoH 探测失败"));
        // Always reported ok; this row states policy and probes nothing.
        rows.put(new JSONObject().put("name", "未知流量兜底").put("ok", true).put("detail", "未知域名默认走当前选择线路，控制域名、内网和中国规则仍直连"));
        return rows;
    }


    private JSONObject probeAuthoritativeDnsLeak() {
        try {
            JSONObject issue = fetchJson("/api/clients/dns/leak-test/start", true, "POST", 3_000, 4_000);
            String domain = issue.optString("domain", "");
            String testId = issue.optString("testId", "");
            if (!domain.isEmpty()) {
                // Resolve the test domain through the system resolver so the server can observe the query.
                try { InetAddress.getAllByName(domain); } catch (Exception ignored) {}
            }
            // Gives the lookup above 900 ms to reach the authoritative server before the result is
            // read. A slower query is reported as not observed.
            Thread.sleep(900);
            JSONObject observation = fetchJson("/api/clients/dns/leak-test/result?id=" + testId, true, "GET", 3_000, 4_000);
            String resolver = observation.optJSONObject("observation") == null
                    ? "" : observation.optJSONObject("observation").optString("resolverIp", "");
            boolean observed = "observed".equals(observation.optString("status", ""));
            return new JSONObject().put("name", "真实DNS泄露").put("ok", observed)
                    .put("detail", observed ? "权威DNS看到解析器 " + resolver : "暂未观测到权威DNS查询")
                    .put("domain", domain).put("observation", observation);
        } catch (Exception e) {
            // put can throw JSONException; if it does, the empty object below is returned.
            try { return new JSONObject().put("name", "真实DNS泄露").put("ok", false).put("detail", "权威DNS检测失败：" + (e.getMessage() == null ? "unknown" : e.getMessage())); } catch (Exception ignored) {}
        }
        return new JSONObject();
    }

    private void addDiagnostic(JSONArray rows, String group, String name, String host, int port) throws Exception {
        long started = System.currentTimeMillis();
        // Only a latency above 0 counts as success; anything else is recorded with status 0.
        int latency = tcpLatencyMs(host, port, 1800);
        rows.put(new JSONObject().put("group", group).put("name", name).put("target", host)
                .put("ruleTrace", classifyRuleTrace(host)).put("ok", latency > 0)
                .put("status", latency > 0 ? 200 : 0).put("latencyMs", latency > 0 ? latency : 0)
                .put("reason", latency > 0 ? "OK" : "connect failed")
                .put("durationMs", System.currentTimeMillis() - started));
    }

    private JSONObject diagnosticDnsPayload() throws Exception {
        // Fixed DNS policy values reported for diagnostics.
        return new JSONObject()
                .put("mode", "split-fake-ip")
                .put("localServers", new JSONArray().put("223.5.5.5").put("119.29.29.29"))
                .put("proxyRuleDns", "fakeip")
                .put("unknownRuleModeDns", "local")
                .put("ipv6Strategy", "ipv4_only")
                .put("dohDotRollout", "diagnostic-first")
                .put("fallbackFilter", "CN geoip + polluted-range + proxy-domain guard")
                .put("leakProtection", true);
    }

    private JSONObject diagnosticTunPayload() throws Exception {
        return new JSONObject()
                .put("connected", connected)
                .put("interface", connected ? "tun0" : "")
                .put("dnsHijack", true)
                .put("routeMode", currentRouteMode())
                .put("strategyMode", "selected");
    }

    private JSONArray diagnosticStrategyGroups() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("tag", "selected-line").put("label", "当前选择线路").put("type", "fixed"));
    }

    /**
     * The first matching suffix wins, so gemini.google.com lands in the AI set before the
     * google.com rule. Matching is plain endsWith, with no dot boundary. A null host becomes ""
     * and falls to the final MATCH rule.
     */
    private JSONObject classifyRuleTrace(String host) throws Exception {
        String fqdn = host == null ? "" : host.toLowerCase();
        String group;
        String ruleSet;
        String outbound;
        String dns;
        boolean fakeIp;
        if (fqdn.endsWith("zebralink.app") || fqdn.endsWith("torbeno.shop")) {
            group = "control"; ruleSet = "CONTROL_PLANE_DOMAINS"; outbound = "direct"; dns = "local"; fakeIp = false;
        } else if (fqdn.endsWith("cp.cloudflare.com")) {
            group = "proxy"; ruleSet = "EGRESS_PROBE_DOMAINS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("openai.com") || fqdn.endsWith("chatgpt.com") || fqdn.endsWith("claude.ai") || fqdn.endsWith("gemini.google.com")) {
            group = "proxy"; ruleSet = "AI_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("youtube.com") || fqdn.endsWith("netflix.com") || fqdn.endsWith("spotify.com")) {
            group = "proxy"; ruleSet = "STREAMING_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith("google.com") || fqdn.endsWith("github.com") || fqdn.endsWith("telegram.org") || fqdn.endsWith("x.com")) {
            group = "proxy"; ruleSet = "PROXY_RULE_SETS"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        } else if (fqdn.endsWith(".cn") || fqdn.endsWith("apple.com") || fqdn.endsWith("icloud.com")) {
            group = "direct"; ruleSet = "DIRECT_RULE_SETS"; outbound = "direct"; dns = "local"; fakeIp = false;
        } else {
            group = "final"; ruleSet = "MATCH"; outbound = "selected-line"; dns = "fakeip"; fakeIp = true;
        }
        return ruleTrace(group, ruleSet, outbound, dns, fakeIp);
    }

    private JSONObject ruleTrace(String group, String ruleSet, String outbound, String dns, boolean fakeIp) throws Exception {
        return new JSONObject().put("group", group).put("ruleSet", ruleSet).put("outbound", outbound).put("dnsServer", dns).put("fakeIp", fakeIp);
    }

    private JSONObject checkAndroidUpdate() throws Exception {
        JSONObject info = fetchJson("/android/latest-android.json");
        latestUpdate = info;
        int version = info.optInt("versionCode", 0);
        int npmNine = info.optInt("minimumVersionCode", 0);
        String latest = info.optString("versionName", info.optString("version", ""));
        String url = info.optString("url", "").trim(); String sha = info.optString("sha256", "").trim().toLowerCase(Locale.US);
        // Counts as available only with a non-empty version name, an .apk path under /android/, 64
        // hex digits of SHA-256 (lowercased first, so uppercase also passes) and a versionCode
        // above 120. A missing versionCode reads as 0 and never qualifies.
        boolean available = !latest.trim().isEmpty() && url.startsWith("/android/") && url.endsWith(".apk") && sha.matches("^[0-9a-f]{64}$") && version > 120;
        // Forcing needs an available update plus either forceUpdate or a minimumVersionCode above
        // 120. A missing minimumVersionCode reads as 0 and leaves it to forceUpdate.
        boolean force = available && (info.optBoolean("forceUpdate", false) || npmNine > 0 && 120 < npmNine);
        return new JSONObject()
                .put("available", available)
                .put("forceUpdate", force)
                .put("latestVersion", latest)
                .put("currentVersion", "0.3.58")
                .put("versionCode", version)
                .put("minimumVersionCode", npmNine)
                .put("notes", info.optString("notes", ""));
    }

    private String installAndroidUpdate() throws Exception {
        // Prefers the info stored by checkAndroidUpdate, so the install matches what the page
        // showed. It fetches only when no check has run.
        JSONObject info = latestUpdate != null ? latestUpdate : fetchJson("/android/latest-android.json");
        int version = info.optInt("versionCode", 0);
        if (version <= 120) { latestUpdate = info; return "当前已是最新版本 (0.3.58)"; }
        // A missing url falls back to a path built from versionName, which must still pass the
        // check on the next line.
        String url = info.optString("url", "/android/zebralink_" + info.optString("versionName", "latest") + ".apk");
        if (!url.startsWith("/android/") || !url.endsWith(".apk")) throw new IOException("更新包地址校验失败，请稍后重试");
        String sha = info.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (!sha.matches("^[0-9a-f]{64}$")) throw new IOException("更新包缺少安全校验值，请稍后重试");
        // Without permission to install unknown apps, this opens the settings page and returns
        // before anything is downloaded.
        if (!getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(settings);
            return "请先允许 ZebraLink 安装更新包，然后再次点击更新";
        }
        // Allows one download at a time. The flag is cleared in finally, so a failed download or a
        // rejected package still allows a retry. The permission branch above returns before the
        // flag is taken.
        if (!updateDownloadInFlight.compareAndSet(false, true)) throw new IllegalStateException("更新包正在下载中，请耐心等待，不要重复点击");
        try {
            removeLegacyExternalUpdates(); File dir = new File(getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("更新包目录不可用，请稍后重试");
            // Only letters, digits, '.', '_' and '-' survive in the label, so the file name holds
            // no path separator.
            File apk = new File(dir, "zebralink_" + safeUpdateFileLabel(info.optString("versionName", "latest")) + ".apk");
            // A cached APK is reused only if its hash already matches. Otherwise it is downloaded
            // again over the same file, and a second mismatch deletes it so the next attempt
            // starts from scratch.
            if (!apk.isFile() || !sha.equals(sha256File(apk))) {
                downloadToFile(url, apk);
                if (!sha.equals(sha256File(apk))) { apk.delete(); throw new IOException("更新包校验失败，请重新点击更新"); }
            }
            // Runs after the hash check and before the installer opens. A rejected package is
            // deleted so the cache check above cannot reuse it.
            String unsafe = updateArchiveProblem(getPackageName(), installedAppIdentity(), version, readUpdateArchive(apk));
            if (unsafe != null) { apk.delete(); throw new IOException(unsafe); }
            // Report completion to the page before opening the system installer.
            pushUpdateProgress(apk.length(), apk.length(), "installing");
            // The read grant on the next line lets the installer open the file from the app's
            // cache directory.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(intent);
        } finally { updateDownloadInFlight.set(false); }
        return "更新包已下载，正在打开系统安装器";
    }

    /**
     * Returns null when the downloaded package may be installed, otherwise a message for the user.
     * The checks run in order: the package must parse, have the same package name, and have
     * signers readable on both sides. It must also be strictly newer than the installed build and,
     * when the published versionCode is above 0, equal to it.
     */
    static String updateArchiveProblem(String expectedPackage, UpdateArchive current, long publishedVersionCode, UpdateArchive archive) {
        if (archive == null || archive.packageName.isEmpty()) return "更新包无法解析，已删除，请重新点击更新";
        if (!archive.packageName.equals(expectedPackage)) return "更新包不属于本应用，已拒绝安装";
        if (current == null || current.currentSigners.isEmpty() || archive.currentSigners.isEmpty()) return "无法核对更新包签名，已拒绝安装";
        if (archive.versionCode <= current.versionCode) return "更新包版本不高于当前版本，已拒绝安装";
        if (publishedVersionCode > 0 && archive.versionCode != publishedVersionCode) return "更新包版本与发布信息不符，已拒绝安装";
        // With one signer on each side, the update's signing lineage must contain the installed signer;
        // otherwise the signer sets must be equal.
        boolean trusted = current.currentSigners.size() == 1 && archive.currentSigners.size() == 1
                ? archive.signerLineage.containsAll(current.currentSigners)
                : archive.currentSigners.equals(current.currentSigners);
        return trusted ? null : "更新包签名与已安装应用不一致，已拒绝安装";
    }

    private UpdateArchive installedAppIdentity() throws Exception {
        // Uses the same flags as the archive read, so both identities are built the same way.
        PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), signatureFlags());
        return updateArchiveFrom(current);
    }

    private UpdateArchive readUpdateArchive(File apk) {
        // Any failure is logged and gives null, which updateArchiveProblem reports as unparseable.
        try { return updateArchiveFrom(getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags())); }
        catch (Exception e) { Log.w("DaguoMain", "Unable to read update package info", e); return null; }
    }

    /**
     * P and later return signing certificates with rotation history; older releases only have the
     * plain signatures.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Builds the identity used by updateArchiveProblem. On P and later with a single signer,
     * currentSigners holds only the last signing-history entry and signerLineage holds the whole
     * history, so a rotated key still matches an older installed signer. With multiple signers, or
     * before P, the lineage equals the current signer set. A null signingInfo or an empty history
     * gives empty sets, and those are rejected.
     */
    private static UpdateArchive updateArchiveFrom(PackageInfo packageInfo) throws Exception {
        if (packageInfo == null) return null;
        Set<String> currentSigners = new LinkedHashSet<>();
        Set<String> signerLineage = new LinkedHashSet<>();
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = packageInfo.signingInfo;
            if (signing == null) return new UpdateArchive(packageInfo.packageName, versionCode, currentSigners, signerLineage);
            if (signing.hasMultipleSigners()) {
                for (Signature signer : signing.getApkContentsSigners()) currentSigners.add(certificateSha256(signer));
                signerLineage.addAll(currentSigners);
            } else {
                Signature[] lineage = signing.getSigningCertificateHistory();
                if (lineage != null && lineage.length > 0) {
                    for (Signature signer : lineage) signerLineage.add(certificateSha256(signer));
                    currentSigners.add(certificateSha256(lineage[lineage.length - 1]));
                }
            }
        } else {
            if (packageInfo.signatures != null)
                for (Signature signer : packageInfo.signatures) currentSigners.add(certificateSha256(signer));
            signerLineage.addAll(currentSigners);
        }
        return new UpdateArchive(packageInfo.packageName, versionCode, currentSigners, signerLineage);
    }

    private static String certificateSha256(Signature signature) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        StringBuilder hex = new StringBuilder(digest.length * 2);
        // Masking with 0xff keeps negative bytes to two hex digits, giving 64 characters in all.
        for (byte value : digest) hex.append(String.format(Locale.US, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Example: "1.2/3" becomes "1.2_3" and ".." becomes "_". Null or empty input gives "latest",
     * and anything longer than 40 characters is cut to 40.
     */
    static String safeUpdateFileLabel(String value) {
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
        return safe.isEmpty() ? "latest" : (safe.length() > 40 ? safe.substring(0, 40) : safe);
    }

    private void removeLegacyExternalUpdates() {
        try {
            File dir = getExternalFilesDir(null);
            File[] entries = dir == null ? null : dir.listFiles();
            if (entries == null) return;
            for (File file : entries) {
                String name = file.getName();
                // Removes only zebralink_ .apk or .apk.part files here; downloads go to the cache
                // updates directory instead.
                if (name.startsWith("zebralink_") && (name.endsWith(".apk") || name.endsWith(".apk.part"))) file.delete();
            }
        } catch (Exception ignored) {}
    }

    private void pushUpdateProgress(long received, long total, String phase) {
        try {
            JSONObject progress = new JSONObject().put("received", received).put("total", total)
                    .put("percent", total > 0 ? (int) Math.min(100, received * 100 / total) : -1)
                    .put("phase", phase);
            // The hook is tested before the call, so a page without it does not throw.
            final String script = "window.__DAGUO_UPDATE_PROGRESS && window.__DAGUO_UPDATE_PROGRESS(" + progress + ");";
            // The generation is read now. The script runs on the UI thread only if pageGeneration
            // is unchanged by then and the WebView still exists.
            final int generation = pageGeneration;
            runOnUiThread(() -> {
                if (generation == pageGeneration && webView != null) webView.evaluateJavascript(script, null);
            });
        } catch (Exception ignored) {}
    }

    /** Opens a payment or browser URL in an external app. */
    private String openExternalUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("支付地址为空");
        String lower = url.toLowerCase(Locale.US);
        // The scheme is checked on the lowercased copy, but the original string is what gets
        // opened.
        if (!(lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("alipays://")
                || lower.startsWith("alipay://") || lower.startsWith("weixin://") || lower.startsWith("wechat://"))) {
            throw new IllegalArgumentException("不支持的支付地址");
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return "已打开支付页面";
        } catch (Exception e) {
            Log.w("DaguoWeb", "openExternalUrl failed: " + e.getClass().getSimpleName());
            // Only the exception class is logged, not the URL.
            throw new IllegalStateException("没有可用的浏览器或支付应用，请复制链接到浏览器打开");
        }
    }

}
