/*
 * Reports one proxy egress probe result for a line as a single-element results array, sent with an
 * empty second array. The line id fills both lineId and candidateId, the status passes through
 * sanitizeTag, and an empty switch reason is reported as connect. Network type and exit country
 * are read from the owner when the task runs, not when it is built. Any failure, including in the
 * report call, is swallowed.
 */
package com.torbeno.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProbeReportTask implements Runnable {
    public final NativeBusinessOwner owner;
    public final String lineId;
    public final boolean ok;
    public final String status;
    public final long durationMs;
    public final String switchReason;

    public ProbeReportTask(long durationMs, NativeBusinessOwner owner, String lineId,
                           String status, String switchReason, boolean ok) {
        this.owner = owner;
        this.lineId = lineId;
        this.ok = ok;
        this.status = status;
        this.durationMs = durationMs;
        this.switchReason = switchReason;
    }

    @Override
    public final void run() {
        String reason = switchReason;
        NativeBusinessOwner o = owner;
        try {
            JSONArray results = new JSONArray().put(new JSONObject()
                    .put("lineId", lineId).put("candidateId", lineId).put("probeType", "proxy_egress")
                    .put("ok", ok).put("status", NativeBusinessOwner.sanitizeTag(status)).put("durationMs", durationMs)
                    .put("networkType", o.currentNetworkType()).put("appVersion", "0.4.26")
                    .put("switchReason", reason.isEmpty() ? "connect" : reason)
                    .put("exitCountryCode", o.exitCountryCode));
            o.api.reportProbe(results, new JSONArray());
        } catch (Exception ignored) {
        }
    }
}
