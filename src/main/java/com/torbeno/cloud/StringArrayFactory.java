/*
 * Allocates String arrays of the requested size, for use as a generator in toArray calls.
 */
package com.torbeno.cloud;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
        @Override public String[] apply(int size) { return new String[size]; }
    }
