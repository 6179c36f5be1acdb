/*
 * Orders string keys by their rank in the first map, breaking ties with the second; lower ranks
 * come first and a key absent from a map counts as Integer.MAX_VALUE, placing it after keys with
 * smaller ranks. For example first {a:1, b:1} and second {a:5, b:2} put b before a.
 */
package com.torbeno.cloud;

import java.util.Comparator;
import java.util.HashMap;

public final class RankComparator implements Comparator {
    public final HashMap firstRanks;
    public final HashMap secondRanks;

    public RankComparator(HashMap firstRanks, HashMap secondRanks) {
        this.firstRanks = firstRanks;
        this.secondRanks = secondRanks;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String left = (String) first;
        String right = (String) second;
        Integer missing = Integer.MAX_VALUE;
        HashMap primary = this.firstRanks;
        int result = Integer.compare(((Integer) primary.getOrDefault(left, missing)).intValue(), ((Integer) primary.getOrDefault(right, missing)).intValue());
        if (result != 0) {
            return result;
        }
        HashMap secondary = this.secondRanks;
        return Integer.compare(((Integer) secondary.getOrDefault(left, missing)).intValue(), ((Integer) secondary.getOrDefault(right, missing)).intValue());
    }
}
