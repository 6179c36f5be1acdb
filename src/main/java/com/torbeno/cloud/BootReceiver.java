/*
 * Handles boot broadcasts by checking, in order, the opt-in flag, the server policy flag, a saved
 * session and VPN consent, and stops at the first check that fails. If all four pass, it starts
 * the connection service in the foreground. Exceptions from the consent check or the service start
 * are logged and not rethrown, so a failure never escapes the receiver.
 */
package com.torbeno.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

/**
 * 开机自启:监听开机广播,若用户已勾选开机启动、服务端策略允许、保存了会话,
 * 且应用已获 VPN 授权,则由前台服务发起自动连接。
 *
 * <p>未授权或拉起服务失败时只记录日志并放弃(不拉起界面)。
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Both the normal and the locked (direct-boot) completion broadcasts are accepted; every
        // other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("daguo_cloud", Context.MODE_PRIVATE);
        // Defaults to false, so nothing happens until the user has turned boot start on.
        if (!prefs.getBoolean("startOnBoot", false)) return;
        // Defaults to true, so a missing policy value still allows boot connect.
        if (!prefs.getBoolean("bootConnectEnabled", true)) {
            Log.i("AcmeBootReceiver", "Boot connect turned off by server policy; skip.");
            return;
        }
        String sessionToken = SessionTokenStore.loadSessionToken(prefs);
        if (sessionToken == null || sessionToken.isEmpty()) {
            Log.i("AcmeBootReceiver", "Start-on-boot enabled but no saved session; skip.");
            return;
        }
        try {
            // A non-null intent means consent is still needed, and showing it would need an
            // activity, so the receiver gives up.
            if (android.net.VpnService.prepare(context) != null) {
                Log.i("AcmeBootReceiver", "VPN not yet authorized by user; skip boot auto-connect.");
                return;
            }
        } catch (Exception error) {
            Log.w("AcmeBootReceiver", "VpnService.prepare check failed; skip boot auto-connect", error);
            return;
        }
        try {
            Intent serviceIntent = new Intent(context, DaguoVpnService.class);
            // The action marks this start as coming from boot rather than from the UI.
            serviceIntent.setAction("com.torbeno.cloud.BOOT_CONNECT");
            // A foreground start is needed to launch a service from the background on newer
            // Android versions.
            context.startForegroundService(serviceIntent);
            Log.i("AcmeBootReceiver", "Boot auto-connect: connection service started in the foreground.");
        } catch (Exception error) {
            Log.w("AcmeBootReceiver", "Failed to start the connection service on boot", error);
        }
    }
}
