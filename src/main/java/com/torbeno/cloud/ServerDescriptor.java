/*
 * Holds one downloadable rule-file entry from a manifest, normalizing the hash and version so that
 * surrounding spaces or letter case do not affect later comparisons.
 */
package com.torbeno.cloud;

import java.util.Locale;

/**
 * 规则清单里一个规则文件的下载项；sha256 去空白并转小写，version 去空白，两者为 null 时都取空字符串。
 */
public final class ServerDescriptor {
    public final String name;
    public final String path;
    public final String sha256;
    public final String fileName;
    public final String version;

    public ServerDescriptor(String name, String path, String sha256, String fileName) {
        // The four-argument form leaves version as an empty string.
        this(name, path, sha256, fileName, "");
    }

    public ServerDescriptor(String name, String path, String sha256, String fileName, String version) {
        this.name = name;
        this.path = path;
        // Locale.US keeps lowercasing independent of the device locale; for example, " ABC12 "
        // becomes "abc12".
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.US);
        this.fileName = fileName;
        this.version = version == null ? "" : version.trim();
    }
}
