/*
 * Decides which rule sets go direct and which go through the proxy, and holds the full list of
 * rule-set names. loadFromDirectory reads client-routing.json as UTF-8 text and passes the parsed
 * object to fromJson. fromJson builds a table only when all eleven expected string-array fields
 * are present and non-empty, using readStringArray to check each field. A missing file, a read or
 * parse error, or any bad field yields the shared DEFAULT instead, and fromServer tells callers
 * which source they got.
 */
package com.torbeno.cloud;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则归属表：直连规则集、代理规则集和全部规则集名字。
 */
public final class RuleRoutingTable {

    /** 没有下发的归属表或下发的不可用时回落的内置兜底。 */
    public static final RuleRoutingTable DEFAULT = new RuleRoutingTable(
            new String[]{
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
                    "acl-steam-cn"
            },
            new String[]{
                    "acl-google", "acl-google-fcm", "acl-telegram", "acl-github",
                    "acl-proxy-gfw", "acl-proxy-lite", "acl-proxy-media",
                    "acl-ai", "acl-claude", "acl-claude-ai", "acl-gemini",
                    "acl-youtube", "acl-youtube-music", "acl-netflix", "acl-netflix-ip",
                    "acl-disney", "acl-tiktok", "acl-twitter", "acl-facebook",
                    "acl-instagram", "acl-whatsapp", "acl-spotify", "acl-steam",
                    "acl-binance", "acl-crypto"
            },
            new String[]{
                    "acl-ai", "acl-ai-creative", "acl-ai-egress", "acl-ai-media-cdn",
                    "acl-apple", "acl-apple-tv", "acl-banad", "acl-banad-company",
                    "acl-banprogramad", "acl-binance", "acl-bing", "acl-china-domain",
                    "acl-china-ip", "acl-china-media", "acl-china-onekey",
                    "acl-claude", "acl-claude-ai", "acl-crypto", "acl-disney",
                    "acl-download", "acl-facebook", "acl-game-download", "acl-gemini",
                    "acl-github", "acl-google", "acl-google-cn", "acl-google-fcm",
                    "acl-instagram", "acl-local", "acl-microsoft", "acl-netflix",
                    "acl-netflix-ip", "acl-onedrive", "acl-proxy-gfw", "acl-proxy-lite",
                    "acl-proxy-media", "acl-spotify", "acl-steam", "acl-steam-cn",
                    "acl-telegram", "acl-tiktok", "acl-twitter", "acl-whatsapp",
                    "acl-youtube", "acl-youtube-music"
            },
            false
    );

    /**
     * In DEFAULT this lists 11 names, in proxy 25 and in ruleSets 45; from fromJson each list is
     * the deduplicated content of its field.
     */
    public final String[] direct;
    public final String[] proxy;
    public final String[] ruleSets;
    /**
     * True only for tables built by fromJson from a complete document; DEFAULT passes false.
     */
    public final boolean fromServer;

    /**
     * Stores the array references as given, so later changes to a passed array show through the
     * table.
     */
    public RuleRoutingTable(String[] direct, String[] proxy, String[] ruleSets, boolean fromServer) {
        this.direct = direct;
        this.proxy = proxy;
        this.ruleSets = ruleSets;
        this.fromServer = fromServer;
    }

    /** 从目录里的 client-routing.json 读规则归属表；没有或读不出就回落内置兜底。 */
    public static RuleRoutingTable loadFromDirectory(File directory) {
        // A missing path or a directory returns DEFAULT without logging anything.
        File file = new File(directory, "client-routing.json");
        if (!file.isFile()) {
            return DEFAULT;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            // Copies the whole file in 8 KiB chunks; read returns -1 at end of stream, which ends
            // the loop.
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Bad JSON throws here and is caught below, while field problems are handled inside
            // fromJson itself.
            return fromJson(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (Exception error) {
            Log.w("RuleRouting", "下发的规则归属表读不出来，回落内置兜底", error);
            return DEFAULT;
        }
    }

    /** 字段缺一个或为空就整份回落内置兜底，不做局部采纳。 */
    public static RuleRoutingTable fromJson(JSONObject json) {
        try {
            // All eleven fields are checked in this order and the first failure stops the rest,
            // but only directRuleSets, proxyRuleSets and ruleSetNames are kept. For example, a
            // document complete except for dnsProxyRuleSets yields DEFAULT, not a table with the
            // server's direct and proxy lists.
            readStringArray("controlDomainSuffixes", json);
            readStringArray("directDomainSuffixes", json);
            readStringArray("localRuleSets", json);
            readStringArray("blockRuleSets", json);
            String[] direct = readStringArray("directRuleSets", json);
            readStringArray("downloadRuleSets", json);
            readStringArray("streamingRuleSets", json);
            String[] proxy = readStringArray("proxyRuleSets", json);
            readStringArray("dnsDirectRuleSets", json);
            readStringArray("dnsProxyRuleSets", json);
            String[] ruleSets = readStringArray("ruleSetNames", json);
            return new RuleRoutingTable(direct, proxy, ruleSets, true);
        } catch (Exception error) {
            // The exception message names the field that failed and says whether it was absent or
            // held only blank entries.
            Log.w("RuleRouting", "下发的规则归属表不完整，整份回落内置兜底：" + error.getMessage());
            return DEFAULT;
        }
    }

    /**
     * optJSONArray gives null when the field is absent or not an array, and both cases throw.
     * Elements are trimmed, blanks dropped and duplicates removed, and first-seen order is kept.
     * For example, [" a", "a", "", "b "] becomes ["a", "b"], and a number element becomes its
     * text.
     */
    public static String[] readStringArray(String name, JSONObject json) {
        JSONArray array = json.optJSONArray(name);
        if (array == null || array.length() == 0) {
            throw new IllegalStateException("缺字段 " + name);
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                set.add(value);
            }
        }
        // An array whose entries are all blank passes the first check but fails here.
        if (set.isEmpty()) {
            throw new IllegalStateException("字段为空 " + name);
        }
        return set.toArray(new String[0]);
    }

    @Override
    public final String toString() {
        // Reports only the size of each list, not the names in it.
        return "RuleRouting{fromServer=" + fromServer
                + ", direct=" + direct.length
                + ", proxy=" + proxy.length
                + ", ruleSets=" + ruleSets.length + "}";
    }
}
