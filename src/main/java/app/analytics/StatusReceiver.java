/*
 * A broadcast receiver that serves one of two owners, chosen by which constructor built it. Kind 0
 * wraps an AppMeasurementImpl and answers the batches-available action by scheduling a
 * BatchAvailableTask. Kind 1 wraps a NativeBusinessOwner and turns VPN status broadcasts into
 * updates of that owner's connection fields, each followed by sendState. For kind 0, a null
 * intent, a null action or an unknown action is logged. For kind 1, such broadcasts are ignored
 * without a log.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torbeno.cloud.NativeBusinessOwner;
import com.google.android.gms.internal.measurement.t4;

import taskhost.BatchAvailableTask;

public final class StatusReceiver extends BroadcastReceiver {
    /**
     * Set only by the constructors, to 0 or 1. onReceive casts target on the basis of this value,
     * so the pair must stay consistent.
     */
    public final int kind;
    public final Object target;

    public StatusReceiver(AppMeasurementImpl appMeasurement) {
        super();
        this.kind = 0;
        this.target = appMeasurement;
    }

    public StatusReceiver(NativeBusinessOwner owner) {
        super();
        this.kind = 1;
        this.target = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                AppMeasurementImpl appMeasurement = (AppMeasurementImpl) this.target;
                // A null intent is logged and dropped before getAction is called on it.
                if (intent == null) {
                    Logger2 logger = appMeasurement.logger;
                    AppMeasurementImpl.ensureInitialized(logger);
                    logger.error.log("App receiver called with null intent");
                    return;
                }

                String action = intent.getAction();
                if (action == null) {
                    Logger2 logger = appMeasurement.logger;
                    AppMeasurementImpl.ensureInitialized(logger);
                    logger.error.log("App receiver called with null action");
                    return;
                }
                if (action.equals("com.google.android.gms.measurement.BATCHES_AVAILABLE")) {
                    Logger2 logger = appMeasurement.logger;
                    AppMeasurementImpl.ensureInitialized(logger);
                    logger.debug.log("[sgtm] App Receiver notified batches are available");
                    t4 scheduler = appMeasurement.scheduler;
                    AppMeasurementImpl.ensureInitialized(scheduler);
                    // This receiver is handed to the task, and the task goes to the scheduler
                    // instead of running on the broadcast thread.
                    scheduler.w(new BatchAvailableTask(14, this));
                    return;
                }

                Logger2 logger = appMeasurement.logger;
                AppMeasurementImpl.ensureInitialized(logger);
                logger.error.log("App receiver called with unknown action");
                return;
            default:
                NativeBusinessOwner owner = (NativeBusinessOwner) this.target;
                // A null intent or any other action returns quietly, with no log.
                if (intent == null || !"com.torbeno.cloud.VPN_STATUS".equals(intent.getAction())) {
                    return;
                }

                String status = intent.getStringExtra("status");
                String error = intent.getStringExtra("error");
                String candidateId = intent.getStringExtra("activeCandidateId");
                String exitCountryCode = intent.getStringExtra("exitCountryCode");
                String switchReason = intent.getStringExtra("switchReason");
                // When the extra is missing, the recovery duration reads as 0.
                long recoveryDurationMs = intent.getLongExtra("recoveryDurationMs", 0);
                // Candidate, country and error are appended only when they are non-empty. For
                // example, status "connected", candidate "a", a null country and an empty error
                // log "VPN status: connected candidate=a".
                Log.i("AppMain", "VPN status: " + status + ((candidateId != null && !candidateId.isEmpty()) ? " candidate=" + candidateId : "") + ((exitCountryCode != null && !exitCountryCode.isEmpty()) ? " country=" + exitCountryCode : "") + ((error != null && !error.isEmpty()) ? " " + error : ""));
                // starting: arms the timeout before marking the owner as connecting. It clears the
                // line and country, stamps the start time, then publishes the state.
                if ("starting".equals(status)) {
                    owner.scheduleConnectionTimeout();
                    owner.setConnecting(true);
                    owner.vpnConnected = false;
                    owner.activeLineId = "";
                    owner.exitCountryCode = "";
                    owner.connectStartedAt = System.currentTimeMillis();
                    owner.sendState("app", "");
                } else if ("verifying".equals(status)) {
                    owner.setConnecting(true);
                    owner.vpnConnected = false;
                    owner.sendState("app", "正在验证安全出口...");
                } else if ("connected".equals(status)) {
                    owner.cancelConnectionTimeout();
                    owner.setConnecting(false);
                    owner.vpnConnected = true;
                    // The extras are read again here. A null value becomes "" so these fields are
                    // never null after a connect.
                    owner.activeLineId = intent.getStringExtra("activeCandidateId") == null ? "" : intent.getStringExtra("activeCandidateId");
                    owner.exitCountryCode = intent.getStringExtra("exitCountryCode") == null ? "" : intent.getStringExtra("exitCountryCode");
                    // If connectedSinceMs is absent, the time this broadcast was received is used.
                    owner.connectedSince = intent.getLongExtra("connectedSinceMs", System.currentTimeMillis());
                    // Resets the sampling baselines to -1 and 0, and snapshots the current traffic
                    // total as sessionBaseBytes. This happens before startRealtimeUpdates, so the
                    // first samples start from these values.
                    owner.lastTrafficBytes = -1;
                    owner.lastRxBytes = -1;
                    owner.lastTxBytes = -1;
                    owner.lastSampleTime = 0;
                    owner.sessionBaseBytes = owner.currentTrafficBytes();
                    owner.realtimeSpeed = "0 B/s";
                    owner.realtimeDownloadSpeed = "0 B/s";
                    owner.realtimeUploadSpeed = "0 B/s";
                    owner.connectedDuration = "00:00:00";
                    owner.sessionUsed = "0 B";
                    owner.startRealtimeUpdates();
                    // The reason is switchReason, or "connect" when switchReason is null or empty.
                    // true marks the report as a success.
                    NativeBusinessOwner.reportEgress(recoveryDurationMs, owner, "success", switchReason != null && !switchReason.isEmpty() ? switchReason : "connect", owner.activeLineId, true);
                    owner.sendState("app", "");
                } else if ("direction_fallback".equals(status)) {
                    // direction_fallback drops the stored countryPreference and then tells the UI
                    // that the choice was reset.
                    owner.prefs.edit().remove("countryPreference").apply();
                    owner.sendState("app", "所选地区暂时不可用，已切回智能连接");
                } else if ("egress_changed".equals(status)) {
                    // egress_changed is ignored unless the owner already counts as connected, so a
                    // late broadcast cannot fill in line or country while the owner is
                    // disconnected.
                    if (owner.vpnConnected) {
                        owner.activeLineId = candidateId == null ? "" : candidateId;
                        owner.exitCountryCode = exitCountryCode == null ? "" : exitCountryCode;
                        owner.sendState("app", "");
                    }
                } else if ("failed".equals(status)) {
                    owner.cancelConnectionTimeout();
                    owner.setConnecting(false);
                    owner.vpnConnected = false;
                    owner.stopRealtimeUpdates();
                    // When the error is missing or empty, a fixed failure message is used.
                    String message = error == null || error.isEmpty() ? "连接失败" : error;
                    // The candidate falls back to owner.activeLineId only when it is null; an
                    // empty candidate is passed on as it is.
                    NativeBusinessOwner.reportEgress(recoveryDurationMs, owner, "proxy_egress_failed", switchReason != null && !switchReason.isEmpty() ? switchReason : "connect", candidateId == null ? owner.activeLineId : candidateId, false);
                    owner.sendState("app", message);
                } else if ("login_removed".equals(status)) {
                    owner.logout();
                } else if ("stopped".equals(status)) {
                    // A pendingEpoch of 0 always takes the full reset. Example: with pendingEpoch
                    // 3 and connectionEpoch 3 the partial branch runs, while with connectionEpoch
                    // 4 the full reset runs.
                    int epochSnapshot = owner.pendingEpoch;
                    if (epochSnapshot != 0 && owner.connectionEpoch.get() == epochSnapshot) {
                        // A connection attempt is still pending: keep the timeout and the connecting state.
                        owner.vpnConnected = false;
                        owner.activeLineId = "";
                        owner.exitCountryCode = "";
                        owner.stopRealtimeUpdates();
                        owner.sendState("app", "");
                    } else {
                        // No matching attempt is pending, so the timeout and the connecting flag
                        // are cleared along with the other connection fields.
                        owner.cancelConnectionTimeout();
                        owner.setConnecting(false);
                        owner.vpnConnected = false;
                        owner.activeLineId = "";
                        owner.exitCountryCode = "";
                        owner.stopRealtimeUpdates();
                        owner.sendState("app", "");
                    }
                }
                break;
        }
    }
}
