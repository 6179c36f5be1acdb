/*
 * Delivers one event to its target only while the target is still on the event's generation, and
 * drops anything older. Kind 0 is posted by NativeObserverHandler for state callbacks and reaches
 * the host through deliverState. The logout and fan-out kinds act on the business owner instead.
 */
package nativebridge;

import com.torbeno.cloud.NativeBusinessOwner;
import com.torbeno.cloud.NativeStateSink;
import com.torbeno.cloud.SessionMatcher;

import java.util.ArrayList;

/**
 * Kind 0 delivers state to the host, kind 1 logs out a matching session, other kinds pass state
 * on to the owner's state sinks.
 */
public final class EventDispatchRunnable implements Runnable {
  public final int kind;
  public final long generation;
  public final Object target;
  public final Object stringArg;
  public final Object objectArg;
  public EventDispatchRunnable(Object target, long generation, Object stringArg, Object objectArg, int kind) {
    this.kind = kind;
    this.target = target;
    this.generation = generation;
    this.stringArg = stringArg;
    this.objectArg = objectArg;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        final NativeHost owner = (NativeHost) target;
        final long generation = this.generation;
        final String channel = (String) stringArg;
        final org.json.JSONObject payload = (org.json.JSONObject) objectArg;
        // State from any other generation is dropped. Otherwise the generation is marked before
        // delivery, and an exception from deliverState is swallowed so it does not propagate out
        // of the posted runnable.
        if (generation != owner.currentGeneration()) return;
        owner.markGeneration(generation);
        try {
          owner.deliverState(channel, NativeHost.toMap(payload));
        } catch (Exception ignored) {
        }
        break;
      }
      case 1: {
        final NativeBusinessOwner owner = (NativeBusinessOwner) target;
        final long generation = this.generation;
        final SessionMatcher matcher = (SessionMatcher) stringArg;
        final java.util.concurrent.CountDownLatch latch = (java.util.concurrent.CountDownLatch) objectArg;
        owner.getClass();
        try {
          // Logout happens only if the owner's generation id still equals this event's and, when a
          // matcher is given, the request is still current. The finally block counts the latch
          // down on every path, including both early returns, so a thread waiting on it is
          // released.
          synchronized (owner.lock) {
            if (owner.generationId != generation) return;
            if (matcher != null && !owner.isRequestCurrent(matcher)) return;
            owner.logout();
          }
        } finally {
          latch.countDown();
        }
        break;
      }
      default: {
        final NativeBusinessOwner owner = (NativeBusinessOwner) target;
        final long generation = this.generation;
        final String channel = (String) stringArg;
        final org.json.JSONObject payload = (org.json.JSONObject) objectArg;
        if (generation != owner.generation()) return;
        // The size is read once before the loop, and each sink in that list gets the channel,
        // payload and generation in list order.
        ArrayList sinks = owner.liveStateSinks();
        int size = sinks.size();
        int i = 0;
        while (i < size) {
          Object sink = sinks.get(i);
          i++;
          ((NativeStateSink) sink).state(channel, payload, generation);
        }
        break;
      }
    }
  }
}
