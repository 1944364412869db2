/*
 * Drives LocationUploadPlugin through the bridge with call(), against a CooperativeBackend that
 * accepts only "driver-token". It checks the effects in the shared preferences file, on the
 * service and in the positions the backend kept. Fixes come from fix(), which first moves the main
 * looper clock forward by the given seconds, so time-based rules can be met without real waiting.
 */
package com.solrizo.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LocationUploadPluginTest extends AppHost {

    @Before
    public void start() throws Exception {
        launchTracking();
    }

    /**
     * The answer is the bridge's reply JSON: success plus either data or error.message, which the
     * tests read. The request always uses a 20-second interval and a 50-metre distance.
     */
    private JSONObject configure(String apiUrl, String token) throws Exception {
        return call("LocationUploadPlugin", "configure",
                "{\"apiUrl\":\"" + apiUrl + "\",\"authToken\":\"" + token + "\",\"intervalSeconds\":20,\"distanceMeters\":50}");
    }

    @Test
    public void configureStoresTheSettingsAndClearsThePause() throws Exception {
        // The pause is set first so the test can show that configure resets it. The default of
        // true in the final check makes a missing key fail as well, so the key must be present and
        // false.
        prefs.edit().putBoolean("pausedDueTo401", true).commit();

        assertTrue(configure(backend.url(), "driver-token").getBoolean("success"));

        assertEquals(backend.url(), prefs.getString("apiUrl", null));
        assertEquals("driver-token", prefs.getString("authToken", null));
        assertEquals(20, prefs.getInt("intervalSeconds", 0));
        assertEquals(50, prefs.getInt("distanceMeters", 0));
        assertFalse(prefs.getBoolean("pausedDueTo401", true));
    }

    @Test
    public void configureRejectsAnEmptyApiUrlOrToken() throws Exception {
        JSONObject noUrl = configure("", "driver-token");
        assertFalse(noUrl.getBoolean("success"));
        assertEquals("apiUrl es requerido", noUrl.getJSONObject("error").getString("message"));
        JSONObject noToken = configure(backend.url(), "");
        assertEquals("authToken es requerido", noToken.getJSONObject("error").getString("message"));
        // After both rejected calls apiUrl is still absent, so neither call stored it.
        assertNull(prefs.getString("apiUrl", null));
    }

    @Test
    public void stopStopsTheServiceAndItsLocationUpdates() throws Exception {
        configure(backend.url(), "driver-token");
        call("LocationUploadPlugin", "start", "{}");
        assertTrue(prefs.getBoolean("running", false));

        call("LocationUploadPlugin", "stop", "{}");
        // This fix comes after stop. lastCallbackAt staying 0 (or absent) shows that the fix
        // reached no live callback.
        fix(-0.95, -80.73, 5);

        assertNull(service);
        assertFalse(prefs.getBoolean("running", true));
        assertEquals(0, prefs.getLong("lastCallbackAt", 0));
    }

    @Test
    public void updateAuthTokenResumesAndAnEmptyTokenPauses() throws Exception {
        // The backend refuses "old-token" with 401, which is what sets the pause that waitFor
        // polls for next.
        configure(backend.url(), "old-token");
        call("LocationUploadPlugin", "start", "{}");
        fix(-0.95, -80.73, 1);
        waitFor(() -> prefs.getBoolean("pausedDueTo401", false));

        call("LocationUploadPlugin", "updateAuthToken", "{\"token\":\"driver-token\"}");
        // The fix comes 30 s after the previous one, beyond the configured 20-second interval, so
        // only the token decides whether it is posted.
        fix(-0.96, -80.74, 30);
        waitFor(() -> backend.positions().size() == 1);

        // An empty token is expected to remove authToken and pause uploads, so the next fix is
        // skipped with reason paused_401 instead of being posted.
        call("LocationUploadPlugin", "updateAuthToken", "{\"token\":\"\"}");
        fix(-0.97, -80.75, 30);
        assertTrue(prefs.getBoolean("pausedDueTo401", false));
        assertNull(prefs.getString("authToken", null));
        assertEquals("paused_401", prefs.getString("lastSkipReason", null));
    }

    @Test
    public void debugAnswersTheStateAndPermissions() throws Exception {
        configure(backend.url(), "driver-token");
        call("LocationUploadPlugin", "start", "{}");

        // The debug answer sits under data. The permission flags follow launchTracking, which
        // grants only ACCESS_FINE_LOCATION, so background location reads false.
        JSONObject debug = call("LocationUploadPlugin", "debug", "{}").getJSONObject("data");

        assertTrue(debug.getBoolean("running"));
        assertTrue(debug.getBoolean("hasToken"));
        assertEquals(backend.url(), debug.getString("apiUrl"));
        assertEquals(20, debug.getInt("intervalSeconds"));
        assertTrue(debug.getBoolean("permisoRuntimeFineLocation"));
        assertFalse(debug.getBoolean("permisoRuntimeBackgroundLocation"));
        assertTrue(debug.getBoolean("locationRequestRegistrado"));
    }
}
