/*
 * Lets the JS layer drive LocationUploadService through shared preferences and intents. configure
 * stores the API URL, token, interval and distance and clears the 401 pause flag, and start
 * launches the service, which reads those values when it starts; if start runs before any
 * configure, each fix is skipped as "no_token". stop and updateAuthToken change the same
 * preferences that the service checks on every fix. A receiver registered in load turns the
 * service's token-expired broadcast into a JS "tokenExpired" event, and debug returns the stored
 * diagnostic fields as a snapshot.
 */
package com.solrizo.chofer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocationUploadPlugin")
public class LocationUploadPlugin extends Plugin {

    private static final String TAG = "SolrizoUpload";

    /**
     * Fires after the service gets a 401 or 403 response and has already cleared the token and
     * paused uploads, so JS only needs to prompt a new login.
     */
    private final BroadcastReceiver tokenExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "plugin: tokenExpired broadcast → notificando JS");
            notifyListeners("tokenExpired", new JSObject());
        }
    };

    @Override
    public void load() {
        IntentFilter filter = new IntentFilter(LocationUploadService.EVENT_TOKEN_EXPIRED);
        // On Android 13 and later the NOT_EXPORTED flag limits delivery to this app's own
        // broadcasts. The service sets its package on the intent, so the broadcast still arrives
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(tokenExpiredReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(tokenExpiredReceiver, filter);
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed so super.handleOnDestroy always runs.
            getContext().unregisterReceiver(tokenExpiredReceiver);
        } catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    @PluginMethod
    public void configure(PluginCall call) {
        String apiUrl = call.getString("apiUrl");
        String token = call.getString("authToken");
        // The defaults are 30 s and 10 m, and neither value is range-checked. With the defaults, a
        // fix is uploaded only if at least 28 s have passed since the last successful send or it
        // moved at least 10 m.
        Integer intervalSeconds = call.getInt("intervalSeconds", 30);
        Integer distanceMeters = call.getInt("distanceMeters", 10);

        // Both checks run before any write, so a rejected call leaves the previous configuration
        // untouched.
        if (apiUrl == null || apiUrl.isEmpty()) {
            call.reject("apiUrl es requerido");
            return;
        }
        if (token == null || token.isEmpty()) {
            call.reject("authToken es requerido");
            return;
        }

        SharedPreferences p = UploadConfig.prefs(getContext());
        SharedPreferences.Editor e = p.edit();
        e.putString("apiUrl", apiUrl);
        e.putString("authToken", token);
        e.putInt("intervalSeconds", intervalSeconds);
        e.putInt("distanceMeters", distanceMeters);
        // Clearing the flag resumes uploads on an already running service, because manejarFix
        // rereads it and the interval and distance on each fix. The request rate, however, only
        // changes on the next start.
        e.putBoolean("pausedDueTo401", false);
        e.apply();

        Log.i(TAG, "configure OK (interval=" + intervalSeconds + "s, distance=" + distanceMeters + "m)");
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), LocationUploadService.class);
            // From Android 8, a service started this way must call startForeground soon after
            // starting. onStartCommand does that as its first step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            Log.i(TAG, "start OK");
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "start error: " + e.getMessage());
            call.reject("No se pudo arrancar el servicio: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), LocationUploadService.class);
            getContext().stopService(intent);
            // onDestroy also clears this flag. Setting it here makes debug report false without
            // waiting for the service to be destroyed.
            UploadConfig.setRunning(getContext(), false);
            Log.i(TAG, "stop OK");
            call.resolve();
        } catch (Exception e) {
            Log.w(TAG, "stop warning: " + e.getMessage());
            // The call is resolved even on failure, so calling stop twice or on a stopped service
            // never rejects.
            call.resolve(); // silent: stop should be idempotent
        }
    }

    /**
     * Refresh token after re-login. Stores the new token so the next
     * POST uses it. An empty token clears the stored one and pauses
     * uploads.
     */
    @PluginMethod
    public void updateAuthToken(PluginCall call) {
        String token = call.getString("token");
        // A null or empty token counts as a logout. manejarFix then skips every fix as
        // "paused_401", and BootReceiver will not restart the service after a reboot.
        if (token == null || token.isEmpty()) {
            // Empty token means "logged out" — keep the service paused.
            SharedPreferences p = UploadConfig.prefs(getContext());
            p.edit().remove("authToken")
                    .putBoolean("pausedDueTo401", true)
                    .apply();
            Log.i(TAG, "updateAuthToken: token limpiado");
            call.resolve();
            return;
        }
        UploadConfig.setToken(getContext(), token);
        Log.i(TAG, "resumed via updateAuthToken");
        call.resolve();
    }

    /**
     * Debug — devuelve la última foto del estado visible del servicio
     * (SharedPreferences + permisos runtime). Útil para diagnosticar
     * "no manda GPS" sin adb.
     */
    @PluginMethod
    public void debug(PluginCall call) {
        SharedPreferences p = UploadConfig.prefs(getContext());
        JSObject snapshot = new JSObject();
        snapshot.put("running", p.getBoolean("running", false));
        snapshot.put("pausedDueTo401", p.getBoolean("pausedDueTo401", false));
        snapshot.put("hasToken", p.getString("authToken", null) != null);
        snapshot.put("apiUrl", p.getString("apiUrl", null));
        snapshot.put("intervalSeconds", p.getInt("intervalSeconds", 30));
        snapshot.put("distanceMeters", p.getInt("distanceMeters", 10));
        // Permisos runtime. Sin FINE_LOCATION el service no registra
        // requestLocationUpdates aunque esté running.
        snapshot.put("permisoRuntimeFineLocation",
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
        // Below Android 10 this reports true, because the background permission does not exist
        // there. This matches the service's own check.
        snapshot.put("permisoRuntimeBackgroundLocation",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                              == PackageManager.PERMISSION_GRANTED);
        snapshot.put("locationRequestRegistrado",
                p.getBoolean("locationRequestRegistrado", false));
        // Timestamps: el JS puede calcular "hace X segundos" a partir
        // del momento de la llamada debug.
        snapshot.put("lastCallbackAt", p.getLong("lastCallbackAt", 0));
        snapshot.put("lastSkipReason", p.getString("lastSkipReason", null));
        snapshot.put("lastPostAttemptAt", p.getLong("lastPostAttemptAt", 0));
        // A stored 0 means no HTTP status yet, since network failures also record 0. It is sent as
        // null so JS can tell this apart from a real code.
        int code = p.getInt("lastPostStatusCode", 0);
        snapshot.put("lastPostStatusCode", code == 0 ? null : code);
        snapshot.put("lastPostAt", p.getLong("lastPostAt", 0));
        snapshot.put("lastError", p.getString("lastError", null));
        call.resolve(snapshot);
    }
}
