/*
 * Runs one of four owner jobs selected by mode: pick the fastest line for the country preference,
 * refresh realtime stats each second while connected, abandon a connection still pending when the
 * timeout fires, or fetch account usage from the server. Each job reads and writes the owner's
 * fields directly. Mode 1 reposts this same instance on the realtime handler, so the loop lasts
 * only while vpnConnected stays true. The usage job captures session identity under the lock,
 * requests off the lock, then rechecks before applying anything.
 */
package com.torbeno.cloud;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import app.connect.ConnectPlanner;

public final class OwnerActionTask implements Runnable {
    public final int mode;
    public final NativeBusinessOwner owner;

    public OwnerActionTask(NativeBusinessOwner owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        boolean shouldSelect;
        switch (this.mode) {
            case 0:
                NativeBusinessOwner lineOwner = this.owner;
                SharedPreferences sharedPreferences = lineOwner.prefs;
                // Auto-selection runs only when the selection is marked dirty and no VPN is up or
                // connecting, so this job does not change the line of a live or starting
                // connection.
                if (lineOwner.lineSelectionDirty && !lineOwner.vpnConnected && !lineOwner.vpnConnecting) {
                    JSONArray shareableLines = lineOwner.lineSelectionState().getShareableLines();
                    String countryPreference = lineOwner.countryPreference();
                    // Keeps the lowest positive latency from lineRanks among lines matching the
                    // country; lines with an empty id, no rank or a rank of 0 or less are skipped,
                    // e.g. ranks {a:120, b:0, c:80} select c at 80 ms, and ties keep the earlier
                    // line since the test is strictly less.
                    int bestLatency = Integer.MAX_VALUE;
                    String bestLineId = "";
                    for (int index = 0; index < shareableLines.length(); index++) {
                        JSONObject line = shareableLines.optJSONObject(index);
                        if (line != null) {
                            lineOwner.lineSelectionState();
                            if (ConnectPlanner.matchesCountry(countryPreference, line)) {
                                String lineId = line.optString("id", "");
                                Integer latency = (Integer) lineOwner.lineRanks.get(lineId);
                                if (!lineId.isEmpty() && latency != null && latency.intValue() > 0 && latency.intValue() < bestLatency) {
                                    bestLineId = lineId;
                                    bestLatency = latency.intValue();
                                }
                            }
                        }
                    }
                    if (!bestLineId.isEmpty()) {
                        // Re-picking the current line only matters if it was chosen by hand, which
                        // rewrites the source to auto; if it is already auto nothing is saved or
                        // logged.
                        if (bestLineId.equals(lineOwner.selectedLineId)) {
                            shouldSelect = !"auto".equals(sharedPreferences.getString("selectedLineSource", ""));
                        } else {
                            shouldSelect = true;
                        }
                        if (shouldSelect) {
                            lineOwner.selectedLineId = bestLineId;
                            sharedPreferences.edit().putString("selectedLineId", lineOwner.selectedLineId).putString("selectedLineSource", "auto").apply();
                            Log.i("AppMain", "Auto selected fastest line " + lineOwner.selectedLineId + " latencyMs=" + bestLatency);
                        }
                    }
                }
                lineOwner.sendState("app", "");
                return;
            case 1:
                NativeBusinessOwner realtimeOwner = this.owner;
                // When vpnConnected is false the task returns without reposting, which ends the
                // once-a-second loop.
                if (realtimeOwner.vpnConnected) {
                    realtimeOwner.updateRealtimeFields();
                    DaguoVpnService daguoVpnService = DaguoVpnService.current;
                    // If the current service reports its own generation unhealthy, recover() is
                    // called before the state push.
                    if (daguoVpnService != null && !daguoVpnService.isGenerationHealthy(daguoVpnService.generation)) {
                        daguoVpnService.recover();
                    }
                    this.owner.sendState("app", "");
                    this.owner.realtimeHandler.postDelayed(this, 1000L);
                }
                return;
            case 2:
                NativeBusinessOwner timeoutOwner = this.owner;
                // Acts only while still connecting and not connected, so a timeout firing after
                // success or a cancel does nothing.
                if (timeoutOwner.vpnConnecting && !timeoutOwner.vpnConnected) {
                    Log.w("AppMain", "VPN connection timeout");
                    timeoutOwner.setConnecting(false);
                    timeoutOwner.vpnConnected = false;
                    timeoutOwner.stopVpnService();
                    timeoutOwner.sendState("app", "连接超时，请切换线路或关闭其他 VPN 后重试");
                }
                return;
            default:
                NativeBusinessOwner usageOwner = this.owner;
                String token;
                long generationId;
                long epoch;
                int requestSeq;
                // Token, generation, API epoch and a fresh request sequence are captured together;
                // with no token there is no session and nothing is fetched.
                synchronized (usageOwner.lock) {
                    token = usageOwner.sessionToken;
                    if (token == null || token.isEmpty()) {
                        return;
                    }
                    generationId = usageOwner.generationId;
                    epoch = usageOwner.api.epoch();
                    requestSeq = usageOwner.revisionCounter.incrementAndGet();
                }
                try {
                    JSONObject usage = usageOwner.api.request("GET", "/api/app/usage", null, token, null, true);
                    synchronized (usageOwner.lock) {
                        // Drop the response if the session changed while the request was in flight.
                        if (!token.equals(usageOwner.sessionToken) || generationId != usageOwner.generationId
                                || epoch != usageOwner.api.epoch() || requestSeq < usageOwner.revision) {
                            return;
                        }
                        if (usageOwner.pendingSwitchId != 0L) {
                            usageOwner.deferredRefresh = true;
                            return;
                        }
                        usageOwner.updateUsage(usage);
                        if (usageOwner.appState != null && usageOwner.appState.optJSONObject("user") != null && usage != null) {
                            // A copy made through a toString round-trip is nested under
                            // user.usage, so appState does not share the response object.
                            usageOwner.appState.optJSONObject("user").put("usage", new JSONObject(usage.toString()));
                        }
                        // Recording this sequence as the revision makes an older in-flight
                        // request, e.g. seq 4 returning after seq 5 applied, fail the requestSeq <
                        // revision check.
                        usageOwner.revision = requestSeq;
                    }
                    usageOwner.persistSnapshot();
                    usageOwner.sendState("app", "");
                } catch (Exception unused) {
                    // The same staleness check applies on failure, so an error from an outdated
                    // request does not mark the current usage unreliable.
                    synchronized (usageOwner.lock) {
                        if (!token.equals(usageOwner.sessionToken) || generationId != usageOwner.generationId
                                || epoch != usageOwner.api.epoch() || requestSeq < usageOwner.revision) {
                            return;
                        }
                        usageOwner.usageReliable = false;
                    }
                    usageOwner.sendState("app", "");
                }
                return;
        }
    }
}
