/*
 * Handles calls on a dynamic proxy that acts as the native state observer, so the calling code
 * never runs host logic directly. Object methods are answered locally. The three observer
 * callbacks become runnables posted to the host's handler, so the host handles them on that
 * handler's thread.
 */
package nativebridge;

import java.lang.reflect.InvocationHandler;

/** Proxy handler that forwards native state observer callbacks to the host's handler. */
public final class NativeObserverHandler implements InvocationHandler {
  public final NativeHost host;

  public NativeObserverHandler(NativeHost host) {
    this.host = host;
  }

  @Override
  public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
    NativeHost owner = host;
    android.os.Handler handler = owner.handler;
    // hashCode is identity-based and equals compares references. Every other Object method,
    // toString included, returns the fixed label.
    if (method.getDeclaringClass() == Object.class) {
      if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
      if (method.getName().equals("equals")) return proxy == args[0];
      return "NativeStateObserver";
    }
    // args[0] must be a Number holding the generation. sessionInvalidated maps to ScopeNotifier
    // kind 0 and scopeAdvanced to kind 1; unknown method names post nothing and return null.
    if (method.getName().equals("sessionInvalidated")) {
      long generation = ((Number) args[0]).longValue();
      handler.post(new ScopeNotifier(owner, generation, 0));
    }
    if (method.getName().equals("scopeAdvanced")) {
      long generation = ((Number) args[0]).longValue();
      handler.post(new ScopeNotifier(owner, generation, 1));
    }
    // The argument order is channel, JSON payload, then a Number generation.
    if (method.getName().equals("state")) {
      final String channel = (String) args[0];
      final org.json.JSONObject payload = (org.json.JSONObject) args[1];
      final long generation = ((Number) args[2]).longValue();
      handler.post(new EventDispatchRunnable(owner, generation, channel, payload, 0));
    }
    return null;
  }
}
