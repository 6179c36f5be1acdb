/*
 * Runs one of eight small follow-up jobs chosen by kind, each casting target to the type its job
 * needs, so a target of the wrong type fails with ClassCastException only when the job runs.
 * RequestReplyRunnable posts kind 0 after answering a ready request. Kinds 5 and 6 follow one
 * pattern: under a lock they take a marked pending value and clear its mark, then write it outside
 * the lock.
 */
package nativebridge;

import actions.ActionRunnable;

import app.connect.MainActivity;

import container.AdContainer;

import dispatch.Dispatcher;

import engine.FlutterEngineHost;

import metadata.MetadataHolder;

import persistence.EntryMap;
import persistence.MetadataWriter;

import util.BootStep;

import worker.DispatchWorker;

import androidx.lifecycle.q_2;

import io.flutter.plugin.platform.k_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

/** A runnable that performs one of several deferred actions, selected by its kind. */
public final class DeferredActionRunnable implements Runnable {

  public final Object target;
  public final int kind;

  public DeferredActionRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        NativeHost owner = (NativeHost) target;
        // The empty app state is sent only when the host is ready and has a bridge; reflection
        // failures are swallowed, so the push is best-effort.
        if (owner.ready) {
          Object bridge = owner.bridge;
          if (bridge != null) {
            try {
              bridge.getClass().getMethod("sendState", String.class, String.class)
                  .invoke(owner.bridge, "app", "");
            } catch (Exception ignored) {
            }
          }
        }
        return;
      }
      case 1: {
        q_2 owner = (q_2) target;
        androidx.lifecycle.l_2 registry = owner.v;
        // ON_PAUSE is dispatched only when r is zero, and ON_STOP only when q is zero and s is
        // set, which a pause from this run or an earlier one can have done.
        if (owner.r == 0) {
          owner.s = true;
          registry.d(androidx.lifecycle.d_2.ON_PAUSE);
        }
        if (owner.q == 0 && owner.s) {
          registry.d(androidx.lifecycle.d_2.ON_STOP);
          owner.t = true;
        }
        return;
      }
      case 2: {
        app.analytics.MultiTask owner = (app.analytics.MultiTask) target;
        FlutterEngineHost flutter = (FlutterEngineHost) owner.owner;
        flutter.flutterJni.prefetchDefaultFontManager();
        return;
      }
      case 3: {
        k_2 owner = (k_2) target;
        owner.d(false);
        return;
      }
      case 4: {
        BootStep owner = (BootStep) target;
        owner.getClass();
        return;
      }
      case 5: {
        MetadataHolder holder = (MetadataHolder) target;
        String value = null;
        boolean changed = false;
        // Reading the value and clearing the mark happen in one block, so each mark yields at most
        // one write. For example, with "x" marked the first run writes "x" once, and a second run
        // finds the mark cleared and writes nothing.
        synchronized ((AtomicMarkableReference) holder.pendingValue) {
          if (((AtomicMarkableReference) holder.pendingValue).isMarked()) {
            value = (String) ((AtomicMarkableReference) holder.pendingValue).getReference();
            ((AtomicMarkableReference) holder.pendingValue).set(value, false);
            changed = true;
          }
        }
        // The writer is called after the lock is released, with the value captured inside it.
        if (changed) {
          ((MetadataWriter) holder.writer).writeValue((String) holder.id, value);
        }
        return;
      }
      case 6: {
        MainActivity mainActivity = (MainActivity) target;
        ((AtomicReference) mainActivity.pendingRef).set(null);
        Map entries = null;
        synchronized (mainActivity) {
          if (((AtomicMarkableReference) mainActivity.mapRef).isMarked()) {
            EntryMap m = (EntryMap) ((AtomicMarkableReference) mainActivity.mapRef).getReference();
            synchronized (m) {
              // A copy is made under the map's own lock and wrapped unmodifiable, so the writer
              // gets a snapshot that later changes to the entries cannot alter.
              entries = Collections.unmodifiableMap(new HashMap(m.entries));
            }
            AtomicMarkableReference atomicMarkableReference = (AtomicMarkableReference) mainActivity.mapRef;
            // Only the mark is cleared and the same EntryMap is kept, so only changes marked after
            // this point cause another write.
            atomicMarkableReference.set((EntryMap) atomicMarkableReference.getReference(), false);
          }
        }
        // Entries stay null when nothing was marked, and then no write happens.
        if (entries != null) {
          MetadataHolder holder = (MetadataHolder) mainActivity.holder;
          ((MetadataWriter) holder.writer).writeEntries((String) holder.id, entries, mainActivity.attachFlag);
        }
        return;
      }
      default: {
        AdContainer adContainer = (AdContainer) target;
        // Any kind above 6 falls here and queues ActionRunnable kind 16 for the container on its
        // dispatcher, cast to DispatchWorker.
        Dispatcher dispatcher = adContainer.dispatcher;
        ((DispatchWorker) dispatcher).enqueue(new ActionRunnable(16, adContainer));
      }
    }
  }
}
