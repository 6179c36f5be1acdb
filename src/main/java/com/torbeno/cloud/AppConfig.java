package com.torbeno.cloud;

final class AppConfig {
    static final int VERSION_CODE = 120;
    static final String VERSION_NAME = "0.3.58";
    static final String PLATFORM = "android";
    static final String APP_CLIENT_TOKEN = "YOUR_APP_CLIENT_TOKEN";
    static final String[] BASE_URLS = {
            "https://api-primary.example",
            "https://api-legacy.example",
    };
    static final String PRIMARY_BASE_URL = BASE_URLS[0];
    static final String LEGACY_BASE_URL = BASE_URLS[1];
    static final String PREF_API_BASE_URLS = "zebralink.apiBaseUrls.v1";
    static final String HTTP_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
    private AppConfig() {
    }

    static String validBaseUrl(String value) {
        String clean = value == null ? "" : value.trim().replaceAll("/+$", "");
        return clean.matches("^https://[^\\s/]+$") ? clean : null;
    }

    static String absoluteApiUrl(String path) {
        return absoluteApiUrl(PRIMARY_BASE_URL, path);
    }

    static String absoluteApiUrl(String baseUrl, String path) {
        // A null or empty path resolves to the base URL itself.
        if (path == null || path.isEmpty()) {
            return baseUrl;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return baseUrl + (path.startsWith("/") ? path : "/" + path);
    }

    /** The path made absolute against each built-in base, or the path itself when already absolute. */
    static String[] candidateApiUrls(String path) {
        // Already absolute paths are not expanded per base; they come back as a one-element array.
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            return new String[]{path};
        }
        // Keeps BASE_URLS order, so the primary URL is first and the legacy URL second.
        String[] urls = new String[BASE_URLS.length];
        for (int index = 0; index < BASE_URLS.length; ++index) {
            urls[index] = absoluteApiUrl(BASE_URLS[index], path);
        }
        return urls;
    }
}
