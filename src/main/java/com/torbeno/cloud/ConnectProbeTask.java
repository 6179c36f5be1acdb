/*
 * Runs one initial connect attempt on the owner service, tied to a generation number so that a
 * newer connect makes it give up quietly. It starts the core once. If that fails while a set of
 * direction lines is chosen and the error is not a ConnectFailureException, it clears the region
 * choice, sends a direction_fallback status, tears down the core and the tun descriptor under the
 * service lock, and starts the core once more. A core that starts is handed to
 * onBootConnectVerified. A final failure stops the VPN and broadcasts a failed status, unless the
 * attempt has gone stale by then.
 */
package com.torbeno.cloud;

import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;

/**
 * Runnable for the initial connect path (mode 0).
 */
public final class ConnectProbeTask implements Runnable {

    /** 0 = initial connect. */
    public final int mode;
    /** The owner service. */
    public final ContextWrapper target;
    public final String uri;
    public final String route;
    public final int generation;

    /**
     * This mode 0 constructor does not store strategy. The generation ties this attempt
     * to one connect, so later checks can drop it once a newer connect has started.
     */
    public ConnectProbeTask(DaguoVpnService service, String uri, String route, String strategy,
                     int startGeneration) {
        mode = 0;
        target = service;
        this.uri = uri;
        this.route = route;
        generation = startGeneration;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                DaguoVpnService service = (DaguoVpnService) target;
                int startGeneration = generation;
                try {
            // The deadline is read from smartPool before each attempt, so the retry uses whatever
            // value the pool holds at that moment.
            long deadline = service.smartPool.initialConnectDeadlineMs;
            if (service.isStale(startGeneration)) throw new IllegalStateException("连接已取消");
            ConnectionScope startedCore;
            try {
                startedCore = service.startCore(uri, route, startGeneration, deadline);
            } catch (Exception first) {
                // Any partly started core for this generation is stopped before deciding whether
                // to retry, so it does not stay up on either path.
                service.stopCoreFor(startGeneration);
                // The retry is skipped and the error rethrown when the attempt is stale, when no
                // direction lines were chosen so there is nothing to fall back from, or when the
                // error is a ConnectFailureException.
                if (service.isStale(startGeneration) || service.directionLineIds.isEmpty() || first instanceof ConnectFailureException) {
                    throw first;
                }
                Log.w("DaguoVpnService", "所选地区内的线路都连不上，回到极速模式重试: " + first.getMessage());
                service.expectedCountry = "";
                service.directionLineIds = Collections.emptySet();
                // The status is applied in process through updateStatusFromIntent and also
                // broadcast, limited to this app's own package.
                Intent status = new Intent("com.torbeno.cloud.VPN_STATUS");
                status.setPackage(service.getPackageName());
                status.putExtra("status", "direction_fallback");
                status.putExtra("error", "");
                DaguoVpnService.updateStatusFromIntent(status);
                service.sendBroadcast(status);
                synchronized (service.lock) {
                    service.stopCoreFor(startGeneration);
                    service.deleteLegacyConfig();
                    // Close errors are swallowed so teardown always reaches the null assignment,
                    // and the retry starts without the old descriptor.
                    try { if (service.tunDescriptor != null) service.tunDescriptor.close(); } catch (Exception ignored) {}
                    service.tunDescriptor = null;
                }
                deadline = service.smartPool.initialConnectDeadlineMs;
                if (service.isStale(startGeneration)) throw new IllegalStateException("连接已取消");
                try {
                    startedCore = service.startCore(uri, route, startGeneration, deadline);
                } catch (Exception second) {
                    service.stopCoreFor(startGeneration);
                    throw second;
                }
            }
            // A core that started after the attempt went stale is stopped and dropped without
            // sending any status.
            if (service.isStale(startGeneration)) {
                service.stopCoreFor(startGeneration);
                return;
            }
            service.onBootConnectVerified(startGeneration, startedCore);
        } catch (Exception e) {
            if (service.isStale(startGeneration)) return;
            String message = e.getMessage() == null ? "连接失败" : e.getMessage();
            Log.e("DaguoVpnService", "初次连接最终失败: " + message);
            // Only a ConnectFailureException keeps its own text for the user; any other error,
            // including one with a null message, is shown with the generic retry message.
            if (!(e instanceof ConnectFailureException)) {
                message = "所选线路暂时都连不上，请稍后重试或更换其他地区";
            }
            String failedCandidateId = "";
            ZebraCoreRuntime activeCore = service.runtime;
            // The candidate id is read before stopVpn runs. It stays empty when there is no
            // runtime or the status has no candidateId.
            if (activeCore != null) failedCandidateId = activeCore.status().optString("candidateId", "");
            synchronized (service.lock) {
                // Staleness is checked again under the lock, so this failure cannot stop a newer
                // connect. stopVpn runs first, so "failed" is the last status listeners see.
                if (service.isStale(startGeneration)) return;
                service.stopVpn();
                service.broadcastFailed(message, failedCandidateId, "connect");
            }
        }
                return;
            }
        }
    }
}
