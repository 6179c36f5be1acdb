/*
 * Immutable pair of an int code and a string label; the two constructors differ only in argument
 * order.
 */
package com.torbeno.cloud;

public final class IdLabelPair {
    public final int code;
    public final String label;

    public IdLabelPair(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public IdLabelPair(String label, int code) {
        this.label = label;
        this.code = code;
    }
}
