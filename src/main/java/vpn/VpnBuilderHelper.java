/*
 * One static helper that changes only the metered setting of the given builder and leaves every
 * other option to the caller.
 */
package vpn;

import android.net.VpnService;

/** The VpnService.Builder options that need API 29 or later. */
public final class VpnBuilderHelper {
    private VpnBuilderHelper() {}

    /** The tunnel is not reported as metered, so apps treat it like the network under it. */
    public static void apply(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
