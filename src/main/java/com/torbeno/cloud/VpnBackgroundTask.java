/*
 * Runs one job for a DaguoVpnService. Each job captures the generation it was built with and asks
 * service.isStale before acting and again after each sleep or blocking call. That way a job left
 * from an earlier VPN session exits without touching the current one. Results go back through
 * service fields, broadcasts and callbacks. The boot-connect job posts its follow-up to the main
 * thread.
 */
package com.torbeno.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import callbacks.BootConnectCallback;
import tasks.PostConnectTask;

// Runnable that dispatches on taskType to one of the VPN service's background
// jobs.
public final class VpnBackgroundTask implements Runnable {
    public final int taskType;
    /**
     * Every job casts this to DaguoVpnService before its try block, so any other type throws
     * ClassCastException out of run.
     */
    public final Object target;
    public final int generation;

    /**
     * The parameter order is target, generation, then taskType, which differs from the field order.
     */
    public VpnBackgroundTask(Object target, int generation, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Types 0 to 3 expect a DaguoVpnService target.
        switch (taskType) {
            // A taskType outside 0 to 3 matches no case, and run does nothing.
            case 0:
                refreshKernelCandidate();
                break;
            case 1:
                watchLoginAuthorization();
                break;
            case 2:
                runBootConnect();
                break;
            case 3:
                watchRuntimeHealth();
                break;
        }
    }

    private void refreshKernelCandidate() {
        DaguoVpnService service = (DaguoVpnService) target;
        final int expected = generation;
        try {
            if (service.isStale(expected)) {
                return;
            }
            ZebraCoreRuntime runtime = service.runtime;
            // With no runtime the candidate is empty and the job returns. It also returns when the
            // kernel still reports the active candidate.
            String nextCandidate = runtime == null
                    ? "" : runtime.status().optString("candidateId", "");
            if (nextCandidate.isEmpty() || nextCandidate.equals(service.activeCandidateId)) {
                return;
            }
            // Staleness is checked again after verifyEgress so that a result for an older session
            // is not stored. The stored id comes from the verified scope, not from the status
            // text.
            ConnectionScope verifiedScope = service.verifyEgress(nextCandidate);
            if (service.isStale(expected)) {
                return;
            }
            service.activeCandidateId = verifiedScope.candidateId;
            service.broadcastEgressChanged(verifiedScope.candidateId, verifiedScope.countryCode);
            Log.i("DaguoVpnService", "kernel switched line: candidate="
                    + verifiedScope.candidateId + ", country=" + verifiedScope.countryCode);
        } catch (Exception ignored) {
            // On failure the current candidate is kept.
        } finally {
            // Runs on every exit, including stale returns and failures, so this job never leaves
            // the flag set.
            service.displayRefreshPending = false;
        }
    }

    private void watchLoginAuthorization() {
        DaguoVpnService service = (DaguoVpnService) target;
        final int expected = generation;
        final ApiClient api = new ApiClient(
                service.getApplicationContext());
        SharedPreferences prefs = service.getSharedPreferences(
                "daguo_cloud", Context.MODE_PRIVATE);
        while (!service.isStale(expected)) {
            try {
                // Checks once a minute. Staleness is re-checked after the sleep so that a replaced
                // session ends without another request.
                Thread.sleep(60_000L);
                if (service.isStale(expected)) {
                    return;
                }
                String loginToken = SessionTokenStore.loadSessionToken(prefs);
                // An empty token stops the VPN, if this generation is still current, and ends the
                // watcher.
                if (loginToken.isEmpty()) {
                    service.stopIfCurrent(expected);
                    return;
                }
                // The response is discarded; only a thrown JsonIllegalStateException carries the
                // outcome that matters.
                api.requestWithFailover("GET", "/api/app/devices", null,
                        loginToken, api.encryptedConfigHeaders(), true);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the owning thread can see it, then ends the
                // watcher.
                Thread.currentThread().interrupt();
                return;
            } catch (JsonIllegalStateException e) {
                // A rejection with any other code is logged, and the loop sleeps again with the
                // session kept.
                if (!"APP_DEVICE_LOGIN_REMOVED".equals(e.payload.optString("code", ""))) {
                    Log.w("DaguoVpnService",
                            "login authorization check rejected without removal", e);
                    continue;
                }
                Log.i("DaguoVpnService",
                        "Login device authorization removed; stopping VPN and clearing session");
                // Clears the session and cached snapshot before stopping. The status broadcast
                // goes out only when stopIfCurrent confirms this generation was current.
                SessionTokenStore.clearSession(prefs);
                prefs.edit().remove("cachedAppSnapshot.v1").apply();
                if (service.stopIfCurrent(expected)) {
                    service.broadcastStatus("login_removed", "登录设备已被移除");
                }
                return;
            } catch (Exception networkFailure) {
                // Other failures keep the session; only the explicit removal
                // code clears it.
                Log.w("DaguoVpnService",
                        "login authorization check temporarily failed",
                        networkFailure);
            }
        }
    }

    private void runBootConnect() {
        DaguoVpnService service = (DaguoVpnService) target;
        final int expected = generation;
        Intent baseIntent = new Intent(service, DaguoVpnService.class);
        try {
            SharedPreferences prefs = service.getSharedPreferences(
                    "daguo_cloud", Context.MODE_PRIVATE);
            String loginToken = SessionTokenStore.loadSessionToken(prefs);
            ApiClient api = new ApiClient(service);
            // prepare reports its outcome by exception. Cancelled ends silently with no failure
            // callback, Disabled reports failure with a null message, and any other exception
            // reports failure with a message. The specific catch clauses must stay ahead of the
            // general Exception one.
            BootConnect.prepare(prefs, loginToken,
                    new BootConnectCallback(service, api, expected),
                    baseIntent);
        } catch (BootConnect.Cancelled ignored) {
            return;
        } catch (BootConnect.Disabled ignored) {
            Log.i("DaguoVpnService", "Boot connect turned off by server policy");
            service.onBootConnectFailed(expected, null);
            return;
        } catch (Exception e) {
            Log.w("DaguoVpnService", "Boot connect not completed: " + e);
            // Only a Notice message is shown as is. Other failures get a
            // fixed message.
            service.onBootConnectFailed(expected, e instanceof BootConnect.Notice
                    ? e.getMessage()
                    : "暂时拿不到线路配置，请打开 App 重试");
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Reached only after prepare returns normally. The follow-up runs on the main
        // thread.
        mainHandler.post(new PostConnectTask(expected, 1, service, baseIntent));
    }

    private void watchRuntimeHealth() {
        DaguoVpnService service = (DaguoVpnService) target;
        final int expected = generation;
        while (!service.isStale(expected)) {
            try {
                // Polls every two seconds. A true result from checkRuntimeHealth ends the watcher,
                // while false keeps polling; a thrown exception is logged and polling continues.
                Thread.sleep(2_000L);
                if (service.isStale(expected)) {
                    return;
                }
                if (service.checkRuntimeHealth(expected)) {
                    return;
                }
            }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception healthCheckFailure) {
                Log.w("DaguoVpnService", "runtime health check failed",
                        healthCheckFailure);
            }
        }
    }
}
