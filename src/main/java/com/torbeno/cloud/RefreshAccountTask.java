/*
 * Runs an account-refresh job on the owner selected by mode: 0 is a timeout check, 1 the refresh,
 * 2 a delayed VPN start, and any other mode forwards attempt to a ConnectVerifier. Modes 0 and 1
 * share accountRefreshSeq: a refresh that finishes bumps it, so its timeout carrying the old
 * number stays silent, and a refresh whose number was already bumped publishes nothing.
 */
package com.torbeno.cloud;

import android.util.Log;

import connect.ConnectVerifier;

public final class RefreshAccountTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final int attempt;

    public RefreshAccountTask(Object owner, int attempt, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NativeBusinessOwner timeoutOwner = (NativeBusinessOwner) this.owner;
                // Fires only if no refresh with this number has finished; with no cached appState
                // it shows login for an empty token or loading otherwise, else the app screen with
                // a message.
                if (this.attempt == timeoutOwner.accountRefreshSeq) {
                    Log.w("AppMain", "refreshAccount timeout");
                    if (timeoutOwner.appState == null) {
                        timeoutOwner.requireCurrentRequest();
                        timeoutOwner.sendState(timeoutOwner.sessionToken.isEmpty() ? "login" : "loading", "刷新配置超时，请检查网络后重试");
                    } else {
                        timeoutOwner.sendState("app", "配置刷新超时，已使用本地缓存");
                    }
                }
                return;
            case 1:
                NativeBusinessOwner refreshOwner = (NativeBusinessOwner) this.owner;
                int expectedSeq = this.attempt;
                try {
                    Log.i("AppMain", "refreshAccount start");
                    // These steps run in order, and an exception from any of them skips the rest
                    // and lands in the catch.
                    refreshOwner.fetchAccountSnapshot();
                    refreshOwner.refreshConnectionConfigQuietly();
                    refreshOwner.readUsageFromAppState();
                    refreshOwner.selectDefaultLine();
                    refreshOwner.reconcileVpnState();
                    // Only a refresh still matching the sequence publishes and then starts usage
                    // and latency work; a superseded one has still applied the steps above.
                    if (expectedSeq == refreshOwner.accountRefreshSeq) {
                        refreshOwner.accountRefreshSeq++;
                        Log.i("AppMain", "refreshAccount success lines=" + refreshOwner.lineSelectionState().getShareableLines().length());
                        refreshOwner.sendState("app", "");
                        refreshOwner.refreshAppUsageQuietly();
                        refreshOwner.measureLineLatencies();
                    }
                } catch (Exception e) {
                    if (expectedSeq == refreshOwner.accountRefreshSeq) {
                        refreshOwner.accountRefreshSeq++;
                        Log.e("AppMain", "refreshAccount failed", e);
                        // With cached appState the error is not shown; without it, the exception
                        // message, or a default when null, goes with the login or loading screen.
                        if (refreshOwner.appState != null) {
                            refreshOwner.sendState("app", "");
                        } else {
                            refreshOwner.requireCurrentRequest();
                            refreshOwner.sendState(refreshOwner.sessionToken.isEmpty() ? "login" : "loading", e.getMessage() == null ? "配置刷新失败，请检查网络后重试" : e.getMessage());
                        }
                    }
                }
                break;
            case 2:
                NativeBusinessOwner epochOwner = (NativeBusinessOwner) this.owner;
                // Clears pendingEpoch only if it still names this attempt, and starts the VPN flow
                // only if no newer request has advanced connectionEpoch.
                if (epochOwner.pendingEpoch == this.attempt) {
                    epochOwner.pendingEpoch = 0;
                }
                if (epochOwner.connectionEpoch.get() == this.attempt) {
                    NativeBusinessOwner.startVpnFlow(epochOwner);
                }
                break;
            default:
                ((ConnectVerifier) this.owner).onVerified(this.attempt);
                break;
        }
    }
}
