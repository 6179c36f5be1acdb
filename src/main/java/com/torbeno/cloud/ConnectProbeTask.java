package com.torbeno.cloud;

import jobs.JobRunnable;
import app.connect.MultiTaskRunnable;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for the initial connect path (mode 0) and the TCP latency probe path (mode 1).
 */
public final class ConnectProbeTask implements Runnable {

    /** 0 = initial connect, 1 = TCP latency probe. */
    public final int mode;
    /** mode = 0 owner service, mode = 1 business owner. */
    public final ContextWrapper target;
    public final String address;       // mode 1: node URI
    public final String lineId;        // mode 0: candidate id; mode 1: line id
    public final int generation;

    /**
     * This mode 0 constructor does not store connectEndpointHost. The generation ties this attempt
     * to one connect, so later checks can drop it once a newer connect has started.
     */
    public ConnectProbeTask(DaguoVpnService service, String address, String candidateId, String connectEndpointHost,
                     int startGeneration) {
        mode = 0;
        target = service;
        this.address = address;
        lineId = candidateId;
        generation = startGeneration;
    }

    /**
     * Probes the TCP connect latency from this device to the node behind {@code uri}.
     */
    public ConnectProbeTask(NativeBusinessOwner owner, String uri, int round, String target) {
        // Here target is the line id, not the owner. The round lets results from an older probe
        // round be thrown away.
        mode = 1;
        this.target = owner;
        address = uri;
        generation = round;
        lineId = target;
    }

    @Override
    public void run() {
        // The casts below depend on mode matching the constructor that was used. Any mode other
        // than 0 runs the probe path.
        switch (mode) {
            case 0: {
                DaguoVpnService service = (DaguoVpnService) target;
                String nodeHost = address;
                String candidateId = lineId;
                int startGeneration = generation;
                try {
            // The deadline is read from the pool before each attempt, so the retry uses the value
            // current at that moment rather than the first one.
            long deadline = service.smartPool.deadlineMs;
            if (service.isStale(startGeneration)) throw new IllegalStateException("连接已取消");
            CoreStartResult startedCore;
            try {
                startedCore = service.startCore(nodeHost, candidateId, startGeneration, deadline);
            } catch (Exception first) {
                // Stop any core the failed attempt left behind, but only if it still belongs to
                // this generation, before deciding whether to retry.
                service.stopCoreIfCurrent(startGeneration);
                // The retry happens at most once and only when a region restriction was set. A
                // cancelled attempt or a ConnectFailureException is rethrown unchanged.
                if (service.isStale(startGeneration) || service.directionLineIds.isEmpty() || first instanceof ConnectFailureException) {
                    throw first;
                }
                Log.w("DaguoVpnService", "所选地区内的线路都连不上，回到极速模式重试: " + first.getMessage());
                // Clearing the expected country and the direction lines makes the second attempt
                // unrestricted. The broadcast tells listeners that the region choice was dropped.
                service.expectedCountry = "";
                service.directionLineIds = Collections.emptySet();
                Intent status = new Intent("com.torbeno.cloud.VPN_STATUS");
                status.setPackage(service.getPackageName());
                status.putExtra("status", "direction_fallback");
                status.putExtra("error", "");
                DaguoVpnService.updateStatusFromIntent(status);
                service.sendBroadcast(status);
                // Under the service lock, the core, the legacy config and the TUN descriptor from
                // the first attempt are torn down. Close errors are ignored, so the descriptor is
                // always nulled before the second startCore.
                synchronized (service.lock) {
                    service.stopCoreIfCurrent(startGeneration);
                    service.deleteLegacyConfig();
                    try { if (service.tunDescriptor != null) service.tunDescriptor.close(); } catch (Exception ignored) {}
                    service.tunDescriptor = null;
                }
                deadline = service.smartPool.deadlineMs;
                if (service.isStale(startGeneration)) throw new IllegalStateException("连接已取消");
                try {
                    startedCore = service.startCore(nodeHost, candidateId, startGeneration, deadline);
                } catch (Exception second) {
                    service.stopCoreIfCurrent(startGeneration);
                    throw second;
                }
            }
            // A connect that finished after being superseded stops its own core and reports
            // nothing.
            if (service.isStale(startGeneration)) {
                service.stopCoreIfCurrent(startGeneration);
                return;
            }
            service.onConnectVerified(startGeneration, startedCore);
        } catch (Exception e) {
            // Failures of a superseded attempt are dropped without a broadcast.
            if (service.isStale(startGeneration)) return;
            String message = e.getMessage() == null ? "连接失败" : e.getMessage();
            Log.e("DaguoVpnService", "初次连接最终失败: " + message);
            // Only a ConnectFailureException message reaches the user as is. Any other error is
            // replaced by a generic message.
            if (!(e instanceof ConnectFailureException)) {
                message = "所选线路暂时都连不上，请稍后重试或更换其他地区";
            }
            String failedCore = "";
            ZebraCoreRuntime activeCore = service.runtime;
            // The failing candidate id comes from the runtime status. It is empty when no runtime
            // exists.
            if (activeCore != null) failedCore = activeCore.status().optString("candidateId", "");
            synchronized (service.lock) {
                // Staleness is checked again under the lock, so this failure cannot stop a newer
                // connect.
                if (service.isStale(startGeneration)) return;
                service.broadcastFailed(message, failedCore, "connect");
                service.stopVpn();
            }
        }
                return;
            }
            case 1:
            default: {
                NativeBusinessOwner owner = (NativeBusinessOwner) target;
                String uri = address;
                int round = generation;
                String lineId = this.lineId;
                IdLabelPair target = null;
                try {
                    URI parsed = new URI(uri);
                    String hostValue = parsed.getHost();
                    int portValue = parsed.getPort();
                    // When URI finds no host, host and port are cut from the raw authority by
                    // hand. For example, "user@[::1]:8443" gives host "::1" and port 8443. A
                    // non-numeric port throws, which leaves target null.
                    if ((hostValue == null || hostValue.isEmpty()) && parsed.getRawAuthority() != null) {
                        hostValue = parsed.getRawAuthority();
                        int at = hostValue.lastIndexOf('@');
                        if (at >= 0) hostValue = hostValue.substring(at + 1);
                        int colon = hostValue.lastIndexOf(':');
                        if (colon > 0) {
                            String bareHost = hostValue.substring(0, colon).replace("[", "").replace("]", "");
                            portValue = Integer.parseInt(hostValue.substring(colon + 1));
                            hostValue = bareHost;
                        }
                    }
                    if (hostValue != null && !hostValue.isEmpty()) {
                        // A missing port (-1) or a zero port becomes 443 for every scheme.
                        if (portValue <= 0) {
                            String scheme = parsed.getScheme();
                            scheme = scheme == null ? "" : scheme.toLowerCase(Locale.US);
                            portValue = "hysteria2".equals(scheme) || "tuic".equals(scheme) ? 443 : 443;
                        }
                        target = new IdLabelPair(hostValue, portValue);
                    }
                } catch (Exception ex) {
                    // Any parse failure makes the probe report invalid_target without connecting.
                    target = null;
                }
                ProbeResult result = target == null
                        ? ProbeResult.failed(0, "invalid_target")
                        : owner.measureTcpLatency(target.label, target.code, 3000);
                if (round != owner.latencyRound.get()) return;  // a newer round already ran
                // Duration is recorded for every probe. A rank is kept only on success, so a
                // failed line drops out of lineRanks.
                owner.lineProbeResults.put(lineId, result.durationMs);
                if (result.ok) {
                    owner.lineRanks.put(lineId, result.pingMs);
                    owner.lineStatus.put(lineId, "good");
                } else {
                    owner.lineRanks.remove(lineId);
                    owner.lineStatus.put(lineId, (String) result.reason);
                }
                // The UI refresh is posted after every probe. Only the probe that brings
                // pendingProbes to zero goes on to the report and speed-test checks below.
                boolean roundFinished = owner.pendingProbes.decrementAndGet() == 0;
                NativeBusinessOwner.runOnMain(new OwnerActionTask(owner, 0));
                if (!roundFinished) return;

                // Report probe results and peak throughput at most every 5 minutes.
                long nowMs = System.currentTimeMillis();
                // 300_000 ms is 5 minutes. The mark moves before anything is built or sent, so a
                // failed report still waits the full interval.
                if (nowMs - owner.unusedPeakMark >= 300_000L) {
                    owner.unusedPeakMark = nowMs;
                    JSONArray probeArray = new JSONArray();
                    String networkTypeName = owner.currentNetworkType();
                    boolean reportFailures = SmartRoutingConfig.sharedInstance.reportFailures;
                    for (Map.Entry<String, String> entry : owner.lineStatus.entrySet()) {
                        String statusLineId = entry.getKey();
                        String status = entry.getValue();
                        // Lines still testing and lines without an id are skipped. A line is ok
                        // only when good with a ping of 1 to 10000 ms. Failures are included only
                        // when reportFailures is set.
                        if (statusLineId == null || statusLineId.isEmpty() || "testing".equals(status)) continue;
                        try {
                            Integer ping = owner.lineRanks.get(statusLineId);
                            boolean ok = "good".equals(status) && ping != null && ping > 0 && ping <= 10000;
                            if (!ok && !reportFailures) continue;
                            JSONObject item = new JSONObject().put("lineId", statusLineId).put("candidateId", statusLineId)
                                    .put("probeType", "tcp_connect")
                                    .put("ok", ok).put("status", ok ? "success" : NativeBusinessOwner.sanitizeTag(status))
                                    .put("durationMs", Math.max(0, owner.lineProbeResults.getOrDefault(statusLineId, 0)))
                                    .put("networkType", networkTypeName).put("appVersion", "0.4.26")
                                    .put("switchReason", "periodic_probe");
                            if (ok) item.put("pingMs", ping.intValue());
                            probeArray.put(item);
                        } catch (Exception ignored) {}
                    }
                    JSONArray array = new JSONArray();
                    // Peak throughput is sent once, rounded to one decimal (12.345 becomes 12.3).
                    // The sample counters are then reset, so the next window starts from zero.
                    if (owner.peakMbps > 0 && owner.peakLineId != null && !owner.peakLineId.isEmpty()) {
                        try {
                            array.put(new JSONObject().put("lineId", owner.peakLineId)
                                    .put("peakMbps", Math.round(owner.peakMbps * 10.0) / 10.0)
                                    .put("goodputSamples", owner.sampleCount)
                                    .put("minBytes", 256 * 1024L));
                        } catch (Exception ignored) {}
                        owner.peakMbps = 0;
                        owner.peakLineId = "";
                        owner.sampleCount = 0;
                        owner.sampleBytes = 0;
                        owner.sampleStart = 0;
                    }
                    // A report thread starts only when at least one array has entries.
                    if (probeArray.length() != 0 || array.length() != 0) {
                        new Thread(new MultiTaskRunnable(12, owner, probeArray, array), "daguo-probe-report").start();
                    }
                }
                // Speed test at most once per day, only while a validated Wi-Fi network is available.
                if (!owner.unusedFlag && owner.vpnConnected && owner.prefs.getBoolean("speedTestEnabled", true)) {
                    boolean eligible = false;
                    try {
                        ConnectivityManager cm = (ConnectivityManager) owner.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Returning here, or on an exception, ends the task without a speed test.
                        if (cm == null) return;
                        for (Network candidate : cm.getAllNetworks()) {
                            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
                            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                eligible = true;
                                break;
                            }
                        }
                    } catch (Exception ignored) { return; }
                    if (eligible) {
                        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                .format(new Date());
                        // Comparing against lastSpeedTestDay limits the test to once per local
                        // calendar day. unusedFlag is set before the thread starts, so later
                        // rounds skip this block while the flag stays set.
                        if (!today.equals(owner.prefs.getString("lastSpeedTestDay", ""))) {
                            String line = owner.selectedLineId;
                            if (line != null && !line.isEmpty()) {
                                owner.unusedFlag = true;
                                new Thread(new JobRunnable(29, owner, line),
                                        "daguo-speedtest").start();
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
