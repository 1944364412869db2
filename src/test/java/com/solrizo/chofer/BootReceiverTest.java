/*
 * Checks that a boot broadcast restarts LocationUploadService only when a session is stored and no
 * 401 pause is set. Each test seeds the preferences, broadcasts, then lets runServices play
 * Android's part, so any start the receiver asks for shows up as a non-null service.
 */
package com.solrizo.chofer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

public class BootReceiverTest extends AppHost {

    @Before
    public void session() {
        prefs.edit().putString("apiUrl", "http://127.0.0.1:1/positions").putString("authToken", "driver-token").commit();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without this step, a service start requested by the receiver would stay queued, and
        // service would remain null even when it was asked for.
        runServices();
    }

    @Test
    public void bootRestartsTheServiceForASession() {
        boot();

        assertNotNull(service);
        assertTrue(prefs.getBoolean("running", false));
    }

    @Test
    public void bootStartsNothingWhenPausedOrWithoutASession() {
        prefs.edit().putBoolean("pausedDueTo401", true).commit();
        boot();
        assertNull(service);

        // Clearing also removes the pause together with apiUrl and authToken, so this second boot
        // covers the case of having no session at all.
        prefs.edit().clear().commit();
        boot();
        assertNull(service);
    }
}
