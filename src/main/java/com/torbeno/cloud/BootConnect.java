/*
 * Prepares an automatic connection at device start by checking for a token, then polling network
 * readiness until a deadline taken from the stored wait time. It then repeatedly fetches account
 * and config data through the injected Environment until that same deadline. On success it stores
 * the server's bootConnect policy, embeds the config under "connection" in the account object, and
 * lets ConnectPlanner choose a line and write connect extras into the Intent. Every clock read,
 * sleep, network check and fetch goes through Environment. Outcomes other than success are thrown
 * as Cancelled, Disabled or Notice, where Notice carries a user-facing message.
 */
package com.torbeno.cloud;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class BootConnect {
    static final String PREF_ENABLED = "bootConnectEnabled";
    static final String PREF_NETWORK_WAIT_MS = "bootConnectNetworkWaitMs";

    static final long DEFAULT_NETWORK_WAIT_MS = 120_000L;
    static final long MIN_NETWORK_WAIT_MS = 30_000L;
    static final long MAX_NETWORK_WAIT_MS = 300_000L;
    static final long FETCH_RETRY_MS = 3000L;
    static final long NETWORK_POLL_MS = 1000L;

    static final String MESSAGE_NO_PROFILE = "当前线路没有可用连接配置，请打开 App 重试";
    static final String MESSAGE_CONFIG = "暂时拿不到线路配置，请打开 App 重试";
    static final String MESSAGE_LOGIN = "登录已失效，请打开 App 重新登录";
    static final String MESSAGE_OFFLINE = "开机后一直没有可用网络，请联网后打开 App 连接";

    /**
     * When an ApiException body carries one of these codes, prepare stops with the login message
     * instead of retrying.
     */
    static final Set<String> SESSION_INVALID_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "APP_DEVICE_LOGIN_REMOVED",
        "APP_DEVICE_SESSION_MISMATCH",
        "APP_SESSION_NOT_DEVICE_BOUND",
        "APP_DEVICE_ID_REQUIRED",
        "SESSION_REVOKED",
        "SESSION_INVALID",
        "SESSION_REQUIRED",
        "ACCOUNT_NOT_FOUND",
        "ACCOUNT_DISABLED"
    )));

    private BootConnect() {}

    /**
     * Only keys that are present with a usable type are written: a non-Boolean "enabled" or a
     * missing or non-positive "networkWaitMs" leaves the stored value alone. Out-of-range waits
     * are stored as given and are rejected only when read.
     */
    static void rememberPolicy(SharedPreferences preferences, JSONObject config) {
        JSONObject boot = config == null ? null : config.optJSONObject("bootConnect");
        if (boot == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        Object enabled = boot.opt("enabled");
        if (enabled instanceof Boolean) editor.putBoolean(PREF_ENABLED, (Boolean) enabled);
        long waitMs = boot.optLong("networkWaitMs", -1L);
        if (waitMs > 0L) editor.putLong(PREF_NETWORK_WAIT_MS, waitMs);
        editor.apply();
    }

    /**
     * Defaults to enabled when the server has never sent a policy.
     */
    static boolean enabled(SharedPreferences preferences) {
        return preferences.getBoolean(PREF_ENABLED, true);
    }

    static long networkWaitMs(SharedPreferences preferences) {
        long value = preferences.getLong(PREF_NETWORK_WAIT_MS, DEFAULT_NETWORK_WAIT_MS);
        // An out-of-range value reverts to the default instead of being clamped, so 10_000 becomes
        // 120_000, as does 400_000, while 60_000 is kept.
        return value < MIN_NETWORK_WAIT_MS || value > MAX_NETWORK_WAIT_MS ? DEFAULT_NETWORK_WAIT_MS : value;
    }

    static void prepare(
        SharedPreferences preferences,
        String token,
        Environment environment,
        Intent connectIntent
    ) throws Cancelled, Disabled, Notice, InterruptedException {
        if (token == null || token.isEmpty()) {
            throw new Notice(MESSAGE_LOGIN);
        }

        // The network wait and the later fetch retries share this one deadline. With a 120 s wait
        // and the network ready after 100 s, only 20 s remain for fetching.
        long networkDeadline = environment.nowMs() + networkWaitMs(preferences);
        while (!environment.networkReady()) {
            if (environment.cancelled()) throw new Cancelled();
            if (environment.nowMs() >= networkDeadline) throw new Notice(MESSAGE_OFFLINE);
            environment.sleep(NETWORK_POLL_MS);
        }

        while (!environment.cancelled()) {
            JSONObject me = null;
            JSONObject config = null;
            try {
                me = environment.me(token);
                if (me == null || me.optJSONObject("user") == null) {
                    throw new IllegalStateException("账户数据暂时不可用");
                }
                config = environment.config(token);
                if (config == null) throw new IllegalStateException("Missing app config");
            } catch (ApiClient.ApiException e) {
                // Any other API error code falls through with config still null and is retried
                // like a transient failure.
                if (SESSION_INVALID_CODES.contains(e.body().optString("code", ""))) {
                    throw new Notice(MESSAGE_LOGIN);
                }
            } catch (InterruptedException e) {
                // Interruption is rethrown here because the generic catch below would otherwise
                // swallow it.
                throw e;
            } catch (Exception ignored) {}

            // config stays null whenever the fetch failed
            if (config == null) {
                // Gives up when another retry sleep would reach the deadline. For example, with
                // the deadline at 120000 and now at 117500, 117500 + 3000 ≥ 120000, so a Notice is
                // thrown.
                if (environment.nowMs() + FETCH_RETRY_MS >= networkDeadline) {
                    throw new Notice(MESSAGE_CONFIG);
                }
                environment.sleep(FETCH_RETRY_MS);
                continue;
            }

            // Cancellation is checked again after a successful fetch, before any state is written.
            if (environment.cancelled()) throw new Cancelled();
            try {
                me.put("connection", config);
            } catch (Exception e) {
                throw new Notice(MESSAGE_CONFIG);
            }
            // The policy is persisted before the enabled check, so a server-side disable is
            // remembered even though this run stops with Disabled.
            rememberPolicy(preferences, config);
            if (!enabled(preferences)) throw new Disabled();

            ConnectPlanner planner = new ConnectPlanner(preferences, me);
            planner.selectDefaultLine();
            if (!planner.accessEnabled()) throw new Notice(planner.accessDisabledReason());
            if (!planner.putConnectExtras(connectIntent)) {
                throw new Notice(MESSAGE_NO_PROFILE);
            }
            return;
        }
        // Reached only when cancellation is seen at the top of the fetch loop.
        throw new Cancelled();
    }

    /**
     * Supplies every time, sleep, network and HTTP dependency of prepare; me and config may throw,
     * and any throw other than an interruption or a session-invalid code is treated as retryable.
     */
    public interface Environment {
        boolean cancelled();
        boolean networkReady();
        JSONObject me(String token) throws Exception;
        JSONObject config(String token) throws Exception;
        void sleep(long millis) throws InterruptedException;
        long nowMs();
    }

    static final class Cancelled extends Exception {
        Cancelled() { super("boot connect cancelled"); }
    }

    static final class Disabled extends Exception {
        Disabled() { super("boot connect disabled by server"); }
    }

    static final class Notice extends Exception {
        Notice(String message) { super(message); }
    }
}
