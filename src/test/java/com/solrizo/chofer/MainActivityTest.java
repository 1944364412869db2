/*
 * Launches MainActivity without configuring anything, then checks that both plugins answer through
 * the bridge, that debug reports a 30-second interval by default, and that a receiver for
 * EVENT_TOKEN_EXPIRED is registered.
 */
package com.solrizo.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppHost {

    @Test
    public void startBringsUpTheBridgeWithBothPluginsLoaded() throws Exception {
        launch();

        assertTrue(call("WakeLockPlugin", "release", "{}").getBoolean("success"));
        assertEquals(30, call("LocationUploadPlugin", "debug", "{}").getJSONObject("data").getInt("intervalSeconds"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(LocationUploadService.EVENT_TOKEN_EXPIRED)));
    }
}
