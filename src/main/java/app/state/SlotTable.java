/*
 * Exposes one static FlagSupplier, built with 26, shared through the class.
 */
package app.state;

import app.analytics.FlagSupplier;

public abstract class SlotTable {
    public static final FlagSupplier slots =
            new FlagSupplier(26);
}
