/*
 * Runs one of four UI-refresh sequences on the owner, chosen by an action code, so that the work
 * can be posted as a single Runnable.
 */
package com.torbeno.cloud;

public final class BusinessTask implements Runnable {
    public final int action;
    public final NativeBusinessOwner owner;

    public BusinessTask(NativeBusinessOwner owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                owner.restoreVpnDisplay();
                owner.requireCurrentRequest();
                // An empty session token sends the user to "login", and any other token sends them
                // to "app".
                String screen = owner.sessionToken.isEmpty() ? "login" : "app";
                owner.sendState(screen, "");
                break;
            case 1:
                owner.reconcileVpnState();
                break;
            case 2:
                owner.reconcileVpnState();
                owner.sendState("app", "");
                break;
            // Any code above 2 only re-sends the "app" state without reconciling the VPN.
            default:
                owner.sendState("app", "");
                break;
        }
    }
}
