package com.torbeno.cloud;

import java.util.Locale;

/**
 * 五个字符串字段的容器；第三个去空白并转小写，第五个去空白，两者为 null 时都取空字符串。
 */
public final class ServerDescriptor {
    public final String first;
    public final String second;
    public final String lowerCased;
    public final String third;
    public final String trimmed;

    public ServerDescriptor(String first, String second, String lowerCased, String third) {
        // The four-argument form leaves trimmed as an empty string.
        this(first, second, lowerCased, third, "");
    }

    public ServerDescriptor(String first, String second, String lowerCased, String third, String trimmed) {
        this.first = first;
        this.second = second;
        // Locale.US keeps lowercasing the same on every device locale, e.g. Turkish dotted I.
        this.lowerCased = lowerCased == null ? "" : lowerCased.trim().toLowerCase(Locale.US);
        this.third = third;
        this.trimmed = trimmed == null ? "" : trimmed.trim();
    }
}
