/*
 * Completes one request on the host's handler. It drops the reply unless the host is ready and the
 * request's pending entry is still this one. It then records the id in a bounded buffer, marks the
 * current generation and asks the bridge whether the reply is stale. A ready reply gets a host
 * description added before the sink is completed, and then the first app-state push is posted.
 */
package nativebridge;

import util.BootConnector;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Completes a pending request on the host's handler thread with the bridge's result. */
public final class RequestReplyRunnable implements Runnable {
  public final NativeHost host;
  public final String requestId;
  public final PendingRequest pending;
  public final Object generation;
  public final Object authIntent;
  public final BootConnector sink;
  public final String eventName;
  public final HashMap payload;

  public RequestReplyRunnable(
      NativeHost host,
      String requestId,
      PendingRequest pending,
      Object generation,
      Object authIntent,
      BootConnector sink,
      String eventName,
      HashMap payload) {
    this.host = host;
    this.requestId = requestId;
    this.pending = pending;
    this.generation = generation;
    this.authIntent = authIntent;
    this.sink = sink;
    this.eventName = eventName;
    this.payload = payload;
  }

  @Override
  public void run() {
    final NativeHost owner = host;
    java.util.HashMap pendingMap = owner.pendingRequests;
    if (!owner.ready) return;
    String key = requestId;
    // The check uses identity, so a reply whose entry was removed or replaced, for example by an
    // earlier reply for the same id, is dropped. Each pending entry is completed at most once.
    if (pendingMap.get(key) != pending) return;
    pendingMap.remove(key);
    java.util.AbstractCollection replayBuffer = owner.recentRequestIds;
    replayBuffer.add(key);
    // Entries are removed from the front of the iteration order until at most 4096 remain, so
    // adding a 4097th id removes one.
    while (replayBuffer.size() > 4096) {
      Object oldest = replayBuffer.iterator().next();
      replayBuffer.remove(oldest);
    }
    long current = owner.currentGeneration();
    owner.markGeneration(current);
    // The bridge is consulted only when both internal values came back as numbers. A stale reply
    // fails with SUPPORT_IDENTITY_CHANGED for support_ actions and STALE_SESSION otherwise, and a
    // failing reflective call fails with NATIVE_UNAVAILABLE.
    if (generation instanceof Number && authIntent instanceof Number) {
      try {
        // Asks the bridge whether the reply still belongs to the current delivery.
        Method deliveryCurrent = owner.bridge.getClass().getMethod(
            "deliveryCurrent", long.class, long.class);
        boolean stillCurrent = (boolean) deliveryCurrent.invoke(owner.bridge, ((Number) generation).longValue(), ((Number) authIntent).longValue());
        if (!stillCurrent) {
          String reason;
          if (eventName.startsWith("support_")) {
            reason = "SUPPORT_IDENTITY_CHANGED";
          } else {
            reason = "STALE_SESSION";
          }
          sink.complete(owner.errorReply(requestId, reason));
          return;
        }
      } catch (Exception ignored) {
        sink.complete(owner.errorReply(requestId, "NATIVE_UNAVAILABLE"));
        return;
      }
    }
    if (eventName.equals("ready")) {
      java.util.HashMap payloadData = payload;
      java.util.HashMap<String, Object> data;
      Object orig = payloadData.get("data");
      // Existing data is copied rather than edited in place; a missing or non-map value starts
      // from an empty map.
      if (orig instanceof Map) {
        data = new java.util.HashMap<String, Object>((Map) orig);
      } else {
        data = NativeHost.mapOf();
      }
      // The command list is copied, so later changes to owner.commands do not alter a reply
      // already built.
      data.put("host", NativeHost.mapOf(
          "contract", "zl-flutter-host-v1",
          "platform", "android",
          "nativeBuild", "flutter-android-owner-0.2.0",
          "commands", new java.util.ArrayList(owner.commands),
          "capabilities", Arrays.asList("dedicated-connect-v1", "referral-bind-v1", "connection-scope-select-v1")));
      payloadData.put("data", data);
      // app is filled with an empty map only when the bridge gave none.
      payloadData.putIfAbsent("app", NativeHost.mapOf());
    }
    sink.complete(owner.buildReply(requestId, payload));
    // The state push is posted after the reply is completed, so it runs on the handler only after
    // the ready reply has gone out.
    if (eventName.equals("ready")) {
      android.os.Handler handler = owner.handler;
      handler.post(new DeferredActionRunnable(0, owner));
    }
  }
}
