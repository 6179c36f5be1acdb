/*
 * Calls the bridge's executeAdmitted method by reflection with the action, payload and generation,
 * and turns the JSON result into a map. It does not reply from the calling thread; it posts a
 * RequestReplyRunnable to the host's handler, which checks and completes the reply there.
 */
package nativebridge;

import util.BootConnector;

import java.util.HashMap;

/** Invokes executeAdmitted on the bridge and posts the result back to the host's handler. */
public final class AdmittedCallRunnable implements Runnable {
  public final NativeHost host;
  public final String action;
  public final org.json.JSONObject payload;
  public final long generation;
  public final String requestId;
  public final PendingRequest pending;
  public final BootConnector sink;
  public AdmittedCallRunnable(NativeHost host, String action, org.json.JSONObject payload, long generation,
      String requestId, PendingRequest pending, BootConnector sink) {
    this.host = host;
    this.action = action;
    this.payload = payload;
    this.generation = generation;
    this.requestId = requestId;
    this.pending = pending;
    this.sink = sink;
  }

  @Override
  public void run() {
    HashMap result;
    final NativeHost owner = host;
    try {
      // Looked up by name, so the bridge's type only needs a public executeAdmitted(String,
      // JSONObject, long); a missing method, a throwing call or a bad cast all become
      // NATIVE_UNAVAILABLE with status 0.
      final java.lang.reflect.Method method = owner.bridge.getClass().getMethod(
          "executeAdmitted", String.class, org.json.JSONObject.class, long.class);
      result = NativeHost.toMap((org.json.JSONObject) method.invoke(
          owner.bridge, action, payload, Long.valueOf(generation)));
    } catch (Exception ignored) {
      result = NativeHost.mapOf("ok", Boolean.FALSE, "code", "NATIVE_UNAVAILABLE",
          "status", Integer.valueOf(0));
    }
    // The two internal keys are taken out of the reply and passed on separately for the staleness
    // check; the fallback map has neither, so both are null and that check is skipped.
    Object resultGeneration = result.remove("_nativeGeneration");
    Object resultAuthIntent = result.remove("_nativeAuthIntent");
    owner.handler.post(new RequestReplyRunnable(
        owner, requestId, pending, resultGeneration, resultAuthIntent, sink, action, result));
  }
}
