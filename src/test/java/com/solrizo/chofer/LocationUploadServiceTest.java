/*
 * Exercises LocationUploadService from end to end. track() configures and starts it through the
 * plugin with a 30-second interval and a 10-metre distance, and fix() feeds GPS fixes. The
 * assertions read the positions CooperativeBackend kept and the status keys written to
 * preferences: lastPostAt, lastPostStatusCode, lastError and lastSkipReason. Results that may land
 * after the fix returns are polled with waitFor instead of being read at once.
 */
package com.solrizo.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;

public class LocationUploadServiceTest extends AppHost {

    @Before
    public void start() throws Exception {
        launchTracking();
    }

    private void track(String apiUrl, String token) throws Exception {
        call("LocationUploadPlugin", "configure",
                "{\"apiUrl\":\"" + apiUrl + "\",\"authToken\":\"" + token + "\",\"intervalSeconds\":30,\"distanceMeters\":10}");
        call("LocationUploadPlugin", "start", "{}");
    }

    /**
     * Waits only until lastPostStatusCode exists, whatever its value, so it also returns after a
     * failed attempt. A caller reusing it must remove the key first.
     */
    private void awaitPost() throws InterruptedException {
        waitFor(() -> prefs.contains("lastPostStatusCode"));
    }

    @Test
    public void startRunsInTheForegroundAndPostsEachFix() throws Exception {
        track(backend.url(), "driver-token");

        // service is non-null here because call() ran runServices after the start answer came
        // back.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("solrizo_upload", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        fix(-0.9677, -80.7089, 1);
        waitFor(() -> backend.positions().size() == 1);

        JSONObject position = backend.positions().get(0);
        assertEquals(-0.9677, position.getDouble("lat"), 1e-9);
        assertEquals(-80.7089, position.getDouble("lng"), 1e-9);
        // The value 5 comes from fix(), which sets a 5-metre accuracy on every location.
        assertEquals(5, position.getDouble("accuracy"), 1e-9);
        waitFor(() -> prefs.getLong("lastPostAt", 0) > 0);
        assertEquals(204, prefs.getInt("lastPostStatusCode", 0));
    }

    @Test
    public void duplicateFilterSkipsACloseFixWithinTheIntervalAndPostsAFarOne() throws Exception {
        track(backend.url(), "driver-token");
        fix(-0.9677, -80.7089, 1);
        waitFor(() -> prefs.getLong("lastPostAt", 0) > 0);

        // The web app starts again on reopening; the GPS then holds back no fix of the new request.
        call("LocationUploadPlugin", "start", "{}");
        // The latitude moves by 0.00001°, about 1.1 m, and the fix comes 10 s later: both are
        // under the 10 m and 30 s limits, so the fix is skipped. The next fix moves by 0.0013°,
        // about 145 m, and is posted even though it is only 10 s later.
        fix(-0.96771, -80.7089, 10);
        assertEquals("fresh_lt_30s_and_distance_lt_10m", prefs.getString("lastSkipReason", null));
        call("LocationUploadPlugin", "start", "{}");
        fix(-0.9690, -80.7089, 10);
        waitFor(() -> backend.positions().size() == 2);
    }

    @Test
    public void withoutFineLocationNoUpdatesAreRequested() throws Exception {
        // This overrides the grant that launchTracking made in the @Before method.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        track(backend.url(), "driver-token");

        assertEquals("no_fine_location_permission", prefs.getString("lastError", null));
        assertFalse(prefs.getBoolean("locationRequestRegistrado", true));
    }

    @Test
    public void withoutATokenTheFixIsSkipped() throws Exception {
        // There is no configure call, so no authToken is stored when the service starts.
        call("LocationUploadPlugin", "start", "{}");
        fix(-0.9677, -80.7089, 1);

        assertEquals("no_token", prefs.getString("lastSkipReason", null));
    }

    @Test
    public void failedPostsRecordTheirError() throws Exception {
        int closedPort;
        // Binding port 0 yields a free port. Closing the socket right away leaves nothing
        // listening there, so the post is expected to fail with ConnectException and a status code
        // of 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        track("http://127.0.0.1:" + closedPort + "/positions", "driver-token");
        fix(-0.9677, -80.7089, 1);
        awaitPost();
        assertEquals(0, prefs.getInt("lastPostStatusCode", -1));
        waitFor(() -> prefs.getString("lastError", "").startsWith("network_ConnectException"));

        // Removing the key makes awaitPost wait for the second attempt instead of returning on the
        // first attempt's value.
        prefs.edit().remove("lastPostStatusCode").commit();
        // The same server has no context for /elsewhere, so HttpServer answers 404. The kept token
        // shows that only a 401 drops it.
        track(backend.url().replace("/positions", "/elsewhere"), "driver-token");
        fix(-0.9677, -80.7089, 1);
        awaitPost();
        waitFor(() -> prefs.getString("lastError", "").startsWith("http_404: "));
        assertEquals(404, prefs.getInt("lastPostStatusCode", 0));
        assertEquals("driver-token", prefs.getString("authToken", null));
    }

    @Test
    public void unauthorizedDropsTheTokenPausesAndNotifiesTheWebApp() throws Exception {
        // post() does not wait. The listener's callbackId is answered later, after the fix, which
        // is what answer(listener) picks up.
        String listener = post("LocationUploadPlugin", "addListener", "{\"eventName\":\"tokenExpired\"}");
        track(backend.url(), "old-token");
        fix(-0.9677, -80.7089, 1);

        assertTrue(answer(listener).getBoolean("success"));
        assertNull(prefs.getString("authToken", null));
        assertTrue(prefs.getBoolean("pausedDueTo401", false));
        assertEquals("auth_expired_401", prefs.getString("lastError", null));
        assertTrue(backend.positions().isEmpty());
    }

    @Test
    public void watchdogRecordsAnErrorWhenNoFixCameIn60Seconds() throws Exception {
        track(backend.url(), "driver-token");

        // Moves the clock 60 s with no fix. registered=true is expected because launchTracking
        // granted fine location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals("still no location after 60s | registered=true", prefs.getString("lastError", null));
    }
}
