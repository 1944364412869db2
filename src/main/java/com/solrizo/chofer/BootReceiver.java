package com.solrizo.chofer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Vuelve a arrancar LocationUploadService tras un evento de arranque
 * del sistema si había un login existente y la sesión no estaba
 * pausada por 401.
 *
 * Si pausedDueTo401=true, NO auto-arrancamos: el chofer tiene que
 * loguearse de nuevo.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "SolrizoBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver does not check the action, so any broadcast delivered to it restarts the
        // service under the same conditions.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "boot event recibido: " + action);

        SharedPreferences p = UploadConfig.prefs(context);
        String apiUrl = p.getString("apiUrl", null);
        String token = p.getString("authToken", null);
        boolean paused = p.getBoolean("pausedDueTo401", false);

        // Sin sesión activa o sesión expirada → no arrancar nada.
        if (apiUrl == null || token == null) {
            Log.i(TAG, "sin sesión activa (apiUrl/token null) → no arranca");
            return;
        }
        if (paused) {
            Log.i(TAG, "sesión pausada por 401 → no arranca, requiere re-login");
            return;
        }

        // Todo OK: arrancar el foreground service para que vuelva a
        // subir GPS de inmediato.
        try {
            Intent svc = new Intent(context, LocationUploadService.class);
            ContextCompat.startForegroundService(context, svc);
            Log.i(TAG, "LocationUploadService arrancado tras " + action);
        } catch (Throwable t) {
            // Si el sistema no permite arrancar el service, solo se loguea.
            Log.e(TAG, "fallo al arrancar service: " + t.getMessage());
        }
    }
}
