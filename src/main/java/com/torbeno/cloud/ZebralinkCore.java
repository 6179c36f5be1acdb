package com.torbeno.cloud;

/**
 * JNI bindings for the zebralink_ffi native library.
 */
public abstract class ZebralinkCore {
    public static final boolean LOADED;

    static {
        boolean loaded;
        try {
            System.loadLibrary("zebralink_ffi");
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
        LOADED = loaded;
    }

    /**
     * Resolves a smart pool through the native library.
     *
     * @return the native result, or null when the library is missing or the call fails
     */
    public static String resolveSmartPool(String smartPoolJson) {
        if (!LOADED) return null;
        try {
            return nativeResolveSmartPool(smartPoolJson);
        } catch (Throwable e) {
            return null;
        }
    }

    private static native String nativeResolveSmartPool(String smartPoolJson);
}
