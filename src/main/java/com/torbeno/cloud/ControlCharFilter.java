/*
 * Character predicate selected by kind. Kinds 0 and 1 match values up to 0x1f (including
 * negatives) plus 0x7f, and any other kind uses Character.isISOControl, which also matches 0x80 to
 * 0x9f.
 */
package com.torbeno.cloud;

import java.util.function.IntPredicate;

public final class ControlCharFilter implements IntPredicate {
    public final int kind;

    public ControlCharFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(int c) {
        switch (kind) {
            case 0: return c <= 0x1f || c == 0x7f;
            case 1: return c <= 0x1f || c == 0x7f;
            default: return Character.isISOControl(c);
        }
    }
}
