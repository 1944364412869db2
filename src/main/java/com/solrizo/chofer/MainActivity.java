package com.solrizo.chofer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity principal del app nativo de Por Ti Manta.
 *
 * Registra los plugins nativos que se exponen al JS:
 *   - WakeLockPlugin
 *   - LocationUploadPlugin: controla el foreground service que
 *     postea GPS al backend.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WakeLockPlugin.class);
        registerPlugin(LocationUploadPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
