// STAND-IN for the device (VpnService.protect) under Robolectric: see the class comment below and the README.
package com.torbeno.cloud.stubs;

import android.net.VpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * STAND-IN for the device side of VpnService.protect(int), which Robolectric does not shadow:
 * every socket is "protected" (true) and recorded for tests. prepare() stays Robolectric's.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    private static final List<Integer> PROTECTED = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected boolean protect(int socket) {
        // Always true and recorded, even for a number that is no open socket, where the real
        // protect returns false.
        PROTECTED.add(socket);
        return true;
    }

    /** The descriptors passed to protect(int) since the last reset. */
    public static List<Integer> protectedSockets() {
        synchronized (PROTECTED) {
            return new ArrayList<>(PROTECTED);
        }
    }

    /** Forgets the sockets; Robolectric runs no resetter for a custom shadow, so tests call it. */
    public static void reset() {
        PROTECTED.clear();
    }
}
