/*
 * Drives BootConnect.prepare through each of its exits, using a scripted Environment in place of
 * the device. Every sleep call advances a fake clock by the requested time and bumps a counter.
 * networkReady and cancelled are derived from that counter, so a test picks when the device comes
 * online or the boot connect is cancelled by counting sleeps. Preferences are cleared before each
 * test, so remembered policy and stored waits start empty.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BootConnect.prepare's exits, with a scripted environment and clock. */
@RunWith(RobolectricTestRunner.class)
public class BootConnectTest {
    /**
     * Cleared in setUp, so nothing remembered by an earlier test leaks into the next.
     */
    private SharedPreferences prefs;

    /** Offline until onlineAfterSleeps sleeps, cancelled from the cancelAfterSleeps-th sleep on. */
    private static final class Environment implements BootConnect.Environment {
        /**
         * Zero means the network is ready before the first sleep; Integer.MAX_VALUE means it never
         * becomes ready.
         */
        int onlineAfterSleeps = 0;
        /**
         * Integer.MAX_VALUE keeps cancelled false for any reachable sleep count.
         */
        int cancelAfterSleeps = Integer.MAX_VALUE;
        JSONObject config = new JSONObject();
        int sleeps;
        long now;

        @Override public boolean cancelled() { return sleeps >= cancelAfterSleeps; }
        @Override public boolean networkReady() { return sleeps >= onlineAfterSleeps; }
        @Override public JSONObject me(String token) throws Exception { return new JSONObject().put("user", new JSONObject()); }
        @Override public JSONObject config(String token) { return config; }
        /**
         * Sleeping never blocks: it only counts the call and moves the fake clock, so waits of any
         * length finish at once.
         */
        @Override public void sleep(long millis) { sleeps++; now += millis; }
        @Override public long nowMs() { return now; }
    }

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("boot-test", Context.MODE_PRIVATE);
        // commit rather than apply, so the clear is written before the test reads the preferences.
        prefs.edit().clear().commit();
    }

    @Test
    public void serverPolicyDisablesTheConnectAndIsRemembered() throws Exception {
        Environment environment = new Environment();
        // The server config turns boot connect off, which prepare must report as Disabled.
        environment.config = new JSONObject().put("bootConnect", new JSONObject().put("enabled", false));
        try {
            BootConnect.prepare(prefs, "token", environment, new Intent());
            fail("not disabled");
        } catch (BootConnect.Disabled expected) {
        }
        // The disabled policy is stored in the preferences, so enabled reads false afterwards.
        assertFalse(BootConnect.enabled(prefs));
    }

    @Test
    public void aCancelWhileWaitingForTheNetworkEndsItQuietly() throws Exception {
        Environment environment = new Environment();
        // The network never comes up, and cancelled turns true once two sleeps have happened.
        environment.onlineAfterSleeps = Integer.MAX_VALUE;
        environment.cancelAfterSleeps = 2;
        try {
            BootConnect.prepare(prefs, "token", environment, new Intent());
            fail("not cancelled");
        } catch (BootConnect.Cancelled expected) {
        }
        // Exactly two sleeps: prepare saw the cancel before sleeping a third time.
        assertEquals(2, environment.sleeps);
    }

    @Test
    public void noNetworkWithinTheStoredWaitGivesTheOfflineNotice() throws Exception {
        // Stores a 30-second network wait for prepare to honour.
        prefs.edit().putLong(BootConnect.PREF_NETWORK_WAIT_MS, 30_000L).commit();
        Environment environment = new Environment();
        environment.onlineAfterSleeps = Integer.MAX_VALUE;
        try {
            BootConnect.prepare(prefs, "token", environment, new Intent());
            fail("no notice");
        } catch (BootConnect.Notice notice) {
            assertEquals(BootConnect.MESSAGE_OFFLINE, notice.getMessage());
        }
        // The fake clock ends at exactly 30_000, so the sleeps added up to the stored wait with no
        // overshoot.
        assertEquals(30_000L, environment.now);
    }
}
