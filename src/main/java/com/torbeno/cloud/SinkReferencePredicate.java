/*
 * Tests weak references to state sinks: true when the reference is cleared or points to the given
 * sink, so one pass matches dead entries and that sink alike. The comparison is by identity, not
 * equals.
 */
package com.torbeno.cloud;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class SinkReferencePredicate implements Predicate {
    public final NativeStateSink sink;

    public SinkReferencePredicate(NativeStateSink sink) {
        this.sink = sink;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object item) {
        WeakReference weakReference = (WeakReference) item;
        return weakReference.get() == null || weakReference.get() == this.sink;
    }
}
