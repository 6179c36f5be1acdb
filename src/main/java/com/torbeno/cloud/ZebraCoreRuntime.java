/*
 * Wraps the zebracore_ffi native library. A static plan call turns profile and config JSON into a
 * TunConfig, start launches a connection on a TUN file descriptor and returns a runtime holding
 * the native handle, and instance methods drive or query that connection until close stops it.
 * LOADED records whether the library loaded at class initialisation; when it is false, static
 * entry points throw or return fallback values instead of calling native code. A start can be
 * cancelled through a separate native value from newStartCancellation, which is later released
 * with releaseStartCancellation. Every instance method checks first that the handle is positive.
 */
package com.torbeno.cloud;

import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ZebraCoreRuntime implements AutoCloseable {
    public static final boolean LOADED;
    /**
     * Set after an UnsatisfiedLinkError, so later calls skip that native method for the rest of
     * the process.
     */
    public static volatile boolean rulePackageUnsupported = false;
    public static volatile boolean networkChangeUnsupported = false;

    /**
     * Callback handed to nativeStartConnection; it receives a socket file descriptor and returns a
     * boolean.
     */
    public interface SocketProtector {
        boolean protectSocket(int fd);
    }

    /**
     * Native connection handle: positive while running, 0 once close has run.
     */
    public volatile long handle;

    static {
        boolean loaded;
        // Catching Throwable also covers UnsatisfiedLinkError, so a missing library leaves LOADED
        // false instead of failing class initialisation.
        try {
            System.loadLibrary("zebracore_ffi");
            loaded = true;
        } catch (Throwable error) {
            loaded = false;
        }
        LOADED = loaded;
    }

    private native static String nativeConnectionPlan(String profile, String smartPoolJson, String configJson);
    private native static long nativeStartConnection(String profile, String smartPoolJson, String configJson, int tunFd, SocketProtector protector, long cancellation);
    private native static long nativeNewStartCancellation();
    private native static boolean nativeCancelStart(long cancellation);
    private native static void nativeReleaseStartCancellation(long cancellation);
    private native static String nativeUpdateConnection(long handle, String profile, String smartPoolJson, String configJson, long cancellation);
    private native static boolean nativeStop(long handle);
    private native static boolean nativeSetRouteMode(long handle, String mode);
    private native static boolean nativeNetworkChanged(long handle);
    private native static String nativeStatus(long handle);
    private native static boolean nativeValidateRulePackage(String path);

    /** Validates a rule package with the native library; false when that is not possible. */
    public static boolean validateRulePackage(String path) {
        // Null or empty paths are rejected before reaching native code.
        if (!LOADED || rulePackageUnsupported || path == null || path.isEmpty()) {
            return false;
        }
        try {
            return nativeValidateRulePackage(path);
        } catch (UnsatisfiedLinkError error) {
            rulePackageUnsupported = true;
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    /** Whether validateRulePackage can give a real verdict: the library is loaded and supports it. */
    static boolean canValidateRulePackages() {
        return LOADED && !rulePackageUnsupported;
    }

    public ZebraCoreRuntime() {}

    public static TunConfig buildConnectionPlan(
            String profile, String smartPoolJson, String configJson) throws JSONException {
        if (!LOADED) {
            throw new IllegalStateException("ZebraCore 原生库不可用");
        }
        // A null configJson is passed to the native library as an empty string.
        String planJson = nativeConnectionPlan(profile, smartPoolJson, configJson == null ? "" : configJson);
        // A null native result becomes an empty string, which JSONObject rejects with
        // JSONException, so that case propagates to the caller rather than being read as a failure
        // response.
        JSONObject response = new JSONObject(planJson != null ? planJson : "");
        // Only a response with ok true proceeds. Otherwise error.message is thrown as
        // IllegalArgumentException, falling back to a fixed text when the error object or its
        // message is absent.
        if (!response.optBoolean("ok", false)) {
            JSONObject error = response.optJSONObject("error");
            String message = error != null ? error.optString("message", "ZebraCore profile is unsupported")
                    : "ZebraCore profile is unsupported";
            throw new IllegalArgumentException(message);
        }
        // A missing plan, tun, dnsServers, mtu, ipv4Address or ipv4Prefix throws JSONException.
        // candidateId must also be present as a string, although its value is discarded.
        JSONObject confirmedPlan = response.getJSONObject("plan");
        JSONObject tun = confirmedPlan.getJSONObject("tun");
        JSONArray dns = tun.getJSONArray("dnsServers");
        String[] dnsServers = new String[dns.length()];
        for (int index = 0; index < dns.length(); index++) {
            dnsServers[index] = dns.getString(index);
        }
        int mtu = tun.getInt("mtu");
        String ipv4Address = tun.getString("ipv4Address");
        int ipv4PrefixLength = tun.getInt("ipv4Prefix");
        confirmedPlan.getString("candidateId");
        return new TunConfig(mtu, ipv4Address, ipv4PrefixLength, dnsServers);
    }

    public static ZebraCoreRuntime start(
            String profile,
            String smartPoolJson,
            String configJson,
            int tunFd,
            SocketProtector protector,
            long cancellation) {
        if (!LOADED) {
            // Without the library, a non-negative TUN descriptor is adopted and closed, ignoring
            // close errors, so the descriptor does not stay open after the start fails.
            if (tunFd >= 0) {
                try {
                    ParcelFileDescriptor.adoptFd(tunFd).close();
                } catch (Exception ignored) {
                }
            }
            if (!LOADED) {
                throw new IllegalStateException("ZebraCore 原生库不可用");
            }
            throw new IllegalArgumentException("ZebraCore socket protector 为空");
        }

        long handle = nativeStartConnection(
                profile,
                smartPoolJson,
                configJson == null ? "" : configJson,
                tunFd,
                protector,
                cancellation);
        // A handle of zero or less from native code means the start failed, and no runtime object
        // is created.
        if (handle <= 0) {
            throw new IllegalStateException("ZebraCore 启动失败");
        }

        ZebraCoreRuntime runtime = new ZebraCoreRuntime();
        runtime.handle = handle;
        return runtime;
    }

    public static long newStartCancellation() {
        // Returns 0 when the library is absent; cancelStart and releaseStartCancellation ignore
        // values of zero or less, so passing that 0 along does nothing.
        return LOADED ? nativeNewStartCancellation() : 0L;
    }

    public static void cancelStart(long cancellation) {
        if (LOADED && cancellation > 0) nativeCancelStart(cancellation);
    }

    public static void releaseStartCancellation(long cancellation) {
        if (LOADED && cancellation > 0) nativeReleaseStartCancellation(cancellation);
    }

    public ConnectCandidateResult updateConnection(
            long cancellation,
            String profile,
            String smartPoolJson,
            String configJson) {
        // The volatile handle is read once, so the check and the native call use the same value
        // even if close runs meanwhile. This method is not synchronized, unlike setRouteMode and
        // networkChanged.
        long currentHandle = handle;
        if (currentHandle <= 0) {
            return ConnectCandidateResult.failureResult("not_running");
        }
        String config = configJson == null ? "" : configJson;
        try {
            String planJson = nativeUpdateConnection(currentHandle, profile, smartPoolJson, config, cancellation);
            return ConnectCandidateResult.parseResponse(planJson);
        } catch (UnsatisfiedLinkError error) {
            return ConnectCandidateResult.failureResult("restart_required");
        }
    }

    public synchronized void setRouteMode(String mode) {
        // Throws IllegalStateException both when the runtime is not running and when native code
        // returns false.
        if (handle <= 0 || !nativeSetRouteMode(handle, mode)) {
            throw new IllegalStateException("ZebraCore 路由模式切换失败");
        }
    }

    public synchronized boolean networkChanged() {
        if (handle <= 0 || networkChangeUnsupported) return false;
        try {
            return nativeNetworkChanged(handle);
        } catch (UnsatisfiedLinkError error) {
            networkChangeUnsupported = true;
            return false;
        }
    }

    public JSONObject status() {
        long currentHandle = handle;
        if (currentHandle <= 0) {
            return new JSONObject();
        }
        try {
            // Any exception while parsing the status text yields an empty JSONObject, the same
            // result as when the runtime is not running.
            return new JSONObject(nativeStatus(currentHandle));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    @Override
    public synchronized void close() {
        long currentHandle = handle;
        // Clearing the handle before stopping means a second close sees 0 and skips nativeStop,
        // and every other method treats the runtime as not running.
        handle = 0;
        if (currentHandle > 0) {
            nativeStop(currentHandle);
        }
    }
}
