/*
 * Acts as an untyped Predicate whose behaviour is fixed at construction by an int mode. Each test
 * casts its argument to the type that mode expects, so callers must pair the mode with the right
 * kind of element.
 */
package com.torbeno.cloud;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class BusinessFilter implements Predicate {
    /**
     * 0 selects the weak-reference test; every other value selects the command-string test.
     */
    public final int kind;

    public BusinessFilter(int kind) {
        this.kind = kind;
    }

    // kind 0 matches cleared weak references; any other kind matches commands other than the business config ones
    @Override
    public final boolean test(Object object) {
        switch (kind) {
            case 0:
                return isCleared(object);
            default:
                return stopsPolling(object);
        }
    }

    private boolean isCleared(Object pendingRef) {
        // Throws ClassCastException if the element is not a WeakReference.
        Reference reference = (WeakReference) pendingRef;
        Object value = reference.get();
        return value == null;
    }

    private boolean stopsPolling(Object commandObject) {
        String command = (String) commandObject;
        // For "get_business_config" this returns false, and for any other string it returns true;
        // a null command throws NullPointerException.
        return !command.equals("get_business_config") && !command.equals("check_business_update");
    }
}
