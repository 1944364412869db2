/*
 * Checks WakeLockPlugin's answers and the wake lock they leave behind. ShadowPowerManager reads
 * the most recent lock, and after() moves the main looper clock so timeouts expire without real
 * waiting.
 */
package com.solrizo.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class WakeLockPluginTest extends AppHost {

    @Before
    public void start() {
        launch();
    }

    private boolean held(String method, String options) throws Exception {
        // Calls the method and returns the held flag from the answer's data.
        return call("WakeLockPlugin", method, options).getJSONObject("data").getBoolean("held");
    }

    private void after(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void acquireHoldsForTheGivenTimeoutAndASecondAcquireKeepsTheFirstLock() throws Exception {
        // The first acquire sets a 600000 ms (600 s) timeout. At 300 s a second acquire asks for
        // an hour, yet at 300 + 301 = 601 s the lock is already released: the first timeout still
        // applies.
        assertTrue(held("acquire", "{\"timeoutMs\":600000}"));
        after(Duration.ofSeconds(300));
        assertTrue(held("acquire", "{\"timeoutMs\":3600000}"));
        after(Duration.ofSeconds(301));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An empty options object still acquires, and a release right after it answers held false.
        assertTrue(held("acquire", "{}"));
        assertFalse(held("release", "{}"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aZeroTimeoutHoldsForSixHours() throws Exception {
        // A timeout of 0 is expected to mean six hours: the lock is still held at 6 h minus 1 s
        // and released by 6 h plus 1 s.
        assertTrue(held("acquire", "{\"timeoutMs\":0}"));
        after(Duration.ofHours(6).minusSeconds(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        after(Duration.ofSeconds(2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void releaseBeforeAnyAcquireAnswersNotHeld() throws Exception {
        // With no earlier acquire, release is expected to answer held false rather than fail.
        assertFalse(held("release", "{}"));
    }

    @Test
    public void batteryScreenOpensOnlyWhenNotAlreadyIgnoring() throws Exception {
        // Robolectric starts with the package not ignoring battery optimizations, so the request
        // opens the settings screen for this package.
        assertFalse(call("WakeLockPlugin", "isIgnoringBatteryOptimizations", "{}").getJSONObject("data").getBoolean("ignoring"));
        assertFalse(call("WakeLockPlugin", "requestIgnoreBatteryOptimizations", "{}").getJSONObject("data").getBoolean("alreadyIgnoring"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
        assertEquals("package:com.solrizo.chofer", screen.getDataString());

        // Once the shadow marks the package as ignoring, both answers flip and no activity is
        // started.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.solrizo.chofer", true);
        assertTrue(call("WakeLockPlugin", "isIgnoringBatteryOptimizations", "{}").getJSONObject("data").getBoolean("ignoring"));
        assertTrue(call("WakeLockPlugin", "requestIgnoreBatteryOptimizations", "{}").getJSONObject("data").getBoolean("alreadyIgnoring"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
