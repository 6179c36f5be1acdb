/*
 * Checks how ConnectPlanner picks a default line from an account's connection block and the stored
 * preferences, and how putConnectExtras turns the pick into intent extras. The connectUri extra is
 * a profile: "#zebralink-candidate=" and "#zebralink-egress=" header lines followed by the line's
 * URI. Each test clears the preferences, builds a fresh planner, calls selectDefaultLine and then
 * reads selectedLineId or the extras.
 */
package com.torbeno.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectPlannerTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("planner-test", Context.MODE_PRIVATE);
        // Committed synchronously so the planner, which reads these preferences, sees an empty
        // store.
        preferences.edit().clear().commit();
    }

    /**
     * Three lines: jp-1 is recommended and has country JP, us-1 has only a name and no
     * countryCode, and sg-1 has country SG and a logicalLineId of "sg".
     */
    private static JSONObject account() throws Exception {
        return new JSONObject("{\"connection\":{\"recommendedLineId\":\"jp-1\",\"lines\":["
                + "{\"id\":\"jp-1\",\"countryCode\":\"JP\",\"connectUri\":\"vless://jp-1\"},"
                + "{\"id\":\"us-1\",\"name\":\"Los Angeles\",\"connectUri\":\"vless://us-1\"},"
                + "{\"id\":\"sg-1\",\"countryCode\":\"SG\",\"logicalLineId\":\"sg\",\"connectUri\":\"vless://sg-1\"}]}}");
    }

    @Test
    public void savedManualLineWinsOverTheRecommendedOne() throws Exception {
        // A saved line with source manual must outrank the recommendation.
        preferences.edit().putString(ConnectPlanner.PREF_SELECTED_LINE_ID, "sg-1")
                .putString(ConnectPlanner.PREF_SELECTED_LINE_SOURCE, ConnectPlanner.SELECTION_SOURCE_MANUAL).commit();
        ConnectPlanner planner = new ConnectPlanner(preferences, account());
        planner.selectDefaultLine();
        assertEquals("sg-1", planner.selectedLineId);
        // A manual pick turns off choosing the fastest line automatically.
        assertFalse(planner.autoSelectFastestLine);

        Intent intent = new Intent();
        assertTrue(planner.putConnectExtras(intent));
        String profile = intent.getStringExtra("connectUri");
        // The egress header carries sg-1's logicalLineId "sg" rather than its line id; startsWith
        // allows anything after the URI.
        assertTrue(profile, profile.startsWith("#zebralink-candidate=sg-1\n#zebralink-egress=sg\nvless://sg-1"));
        assertEquals("rule", intent.getStringExtra("routeMode"));
        // The expected country extra is empty even though sg-1 lists SG.
        assertEquals("", intent.getStringExtra("expectedCountryCode"));
    }

    @Test
    public void countryPreferenceNarrowsTheLinesAndAnUnknownOneIsDropped() throws Exception {
        // The preference is stored in lower case, and us-1 carries no countryCode, yet the planner
        // selects it.
        preferences.edit().putString(ConnectPlanner.PREF_COUNTRY_PREFERENCE, "us").commit();
        ConnectPlanner planner = new ConnectPlanner(preferences, account());
        planner.selectDefaultLine();
        assertEquals("us-1", planner.selectedLineId);
        Intent intent = new Intent();
        assertTrue(planner.putConnectExtras(intent));
        // With no logicalLineId, the egress header repeats the line id.
        assertEquals("#zebralink-candidate=us-1\n#zebralink-egress=us-1\nvless://us-1", intent.getStringExtra("connectUri"));

        // No line serves DE, so the planner keeps the recommended jp-1 and the stored preference
        // reads back as empty.
        preferences.edit().putString(ConnectPlanner.PREF_COUNTRY_PREFERENCE, "DE").commit();
        planner = new ConnectPlanner(preferences, account());
        planner.selectDefaultLine();
        assertEquals("jp-1", planner.selectedLineId);
        assertEquals("", planner.currentCountryPreference());
    }

    @Test
    public void noLineGivesNoExtras() throws Exception {
        // An empty lines array leaves nothing to select.
        ConnectPlanner planner = new ConnectPlanner(preferences, new JSONObject("{\"connection\":{\"lines\":[]}}"));
        planner.selectDefaultLine();
        assertEquals("", planner.selectedLineId);
        Intent intent = new Intent();
        // false signals that no connect can be made, and no connectUri extra is written.
        assertFalse(planner.putConnectExtras(intent));
        assertNull(intent.getStringExtra("connectUri"));
    }

    @Test
    public void aPreferredLineWithoutAnIdIsOneCandidate() throws Exception {
        // The only line has no id and no recommendation points at it.
        ConnectPlanner planner = new ConnectPlanner(preferences, new JSONObject(
                "{\"connection\":{\"lines\":[{\"countryCode\":\"JP\",\"connectUri\":\"vless://jp\"}]}}"));
        planner.selectDefaultLine();
        Intent intent = new Intent();
        assertTrue(planner.putConnectExtras(intent));
        // The id-less line is named "preferred" in both header lines.
        assertEquals("#zebralink-candidate=preferred\n#zebralink-egress=preferred\nvless://jp", intent.getStringExtra("connectUri"));
    }
}
