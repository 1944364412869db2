package com.solrizo.chofer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Native foreground service that uploads the chofer's GPS position to
 * the configured API URL while the app is in background or the
 * screen is off.
 *
 * - OkHttp for the POST requests.
 * - FusedLocationProviderClient (Google Play Services) for location.
 * - priority BALANCED_POWER_ACCURACY.
 * - Foreground notification with IMPORTANCE_LOW (no badge).
 */
public class LocationUploadService extends Service {

    private static final String TAG = "SolrizoUpload";
    private static final String CHANNEL_ID = "solrizo_upload";
    private static final int NOTIF_ID = 4521;

    /** Timestamp of last location we actually sent (anti-duplicate filter). */
    private long lastSentAt = 0L;
    /** lat/lng of last location we actually sent (anti-duplicate filter). */
    private double lastSentLat = Double.NaN;
    private double lastSentLng = Double.NaN;

    private FusedLocationProviderClient client;
    private LocationCallback callback;
    private OkHttpClient http;
    /**
     * Client-side timestamp (System.currentTimeMillis()) of the last
     * onLocationResult callback we actually received, including
     * callbacks later skipped by the anti-duplicate filter.
     */
    private long lastCallbackLocalAt = 0L;

    /**
     * Watchdog handler — 60s after start it checks whether
     * onLocationResult has fired at least once. If not, it logs a
     * warning and records the error.
     *
     * Covers the case where requestLocationUpdates is registered but
     * no fix is ever delivered; otherwise the service would run with
     * no positions sent and no error logged.
     */
    private Handler watchdogHandler;
    private Runnable watchdogRunnable;
    /**
     * Delay of 60 000 ms after each start before the watchdog checks for a first callback.
     */
    private static final long WATCHDOG_DELAY_MS = 60 * 1000L; // 60s

    public static final String EVENT_TOKEN_EXPIRED = "com.solrizo.chofer.TOKEN_EXPIRED";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service onCreate");
        crearCanal();
        http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        client = LocationServices.getFusedLocationProviderClient(this);
        watchdogHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "service onStartCommand");
        // Wrap the whole start so an exception here is logged and
        // recorded instead of crashing the app.
        try {
            // startForeground runs first because a service started with startForegroundService
            // must call it promptly or the system stops it.
            startForeground(NOTIF_ID, buildNotification());
            SharedPreferences p = UploadConfig.prefs(this);
            int intervalSec = p.getInt("intervalSeconds", 30);
            int distanceM = p.getInt("distanceMeters", 10);
            // Reseteamos el diagnóstico al (re-)arrancar el servicio:
            // cada arranque es foto fresca desde cero, no acumulado.
            UploadConfig.resetDiagnostico(this);
            UploadConfig.setRunning(this, true);
            registrarCallback(intervalSec, distanceM);
            armarWatchdog();
            Log.i(TAG, "service started (interval=" + intervalSec + "s, distance=" + distanceM + "m)");
            // START_STICKY asks the system to recreate the service after it is killed; a failed
            // start returns it too.
            return START_STICKY;
        } catch (Throwable t) {
            String stack = stackToString(t);
            Log.e(TAG, "service onStartCommand CRASH: " + stack);
            UploadConfig.recordError(this, "onStartCommand_crash: " + stack);
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service stopped");
        if (watchdogHandler != null && watchdogRunnable != null) {
            // Cancels a pending watchdog so it cannot run and record an error after the service
            // stopped.
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }
        if (callback != null && client != null) {
            try {
                client.removeLocationUpdates(callback);
            } catch (Exception e) {
                Log.w(TAG, "removeLocationUpdates: " + e.getMessage());
            }
        }
        callback = null;
        // Flags are reset so debug() and the watchdog no longer report an active location request.
        UploadConfig.setLocationRequestRegistrado(this, false);
        UploadConfig.setRunning(this, false);
        super.onDestroy();
    }

    /**
     * Verifica si el usuario otorgó permiso de FINE_LOCATION. Sin él
     * este service no registra `requestLocationUpdates`.
     *
     * El chofer puede haber revocado el permiso desde Configuración
     * después de la primera vez que abrió la app.
     */
    private boolean tienePermisoFineLocation() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Verifica si el usuario otorgó permiso de ubicación en BACKGROUND
     * (solo existe en Android 10+).
     */
    private boolean tienePermisoBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 there is no separate background permission, so foreground location
            // is enough.
            return true; // At this level background permission is implicit
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void registrarCallback(int intervalSec, int distanceM) {
        // Pre-flight check: si el chofer no otorgó FINE_LOCATION (o
        // anuló el permiso desde Configuración), no intentar el request.
        // Lo dejamos registrado como `false` para que aparezca en el
        // diagnóstico.
        boolean fine = tienePermisoFineLocation();
        boolean background = tienePermisoBackgroundLocation();
        Log.i(TAG, "permission check: ACCESS_FINE_LOCATION granted=" + fine +
                ", ACCESS_BACKGROUND_LOCATION granted=" + background);
        // Background permission is only logged; it never blocks the request.
        if (!fine) {
            Log.w(TAG, "no se puede requestLocationUpdates: falta ACCESS_FINE_LOCATION");
            UploadConfig.recordError(this, "no_fine_location_permission");
            UploadConfig.setLocationRequestRegistrado(this, false);
            return;
        }

        // Si ya había un callback anterior, removerlo antes de crear
        // uno nuevo evita leak de listener.
        if (callback != null) {
            try { client.removeLocationUpdates(callback); } catch (Exception ignored) {}
        }

        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Wrap the callback in try/catch so an exception here is
                // logged and recorded instead of taking the service down.
                try {
                    // Diagnóstico: marcamos el callback PRIMERO (sin filtro
                    // de duplicados, paused, ni nada), así se sabe cuándo
                    // fue el último callback que GMS sí invocó.
                    int n = result.getLocations() != null ? result.getLocations().size() : 0;
                    Log.i(TAG, "onLocationResult fired with " + n + " locations");
                    lastCallbackLocalAt = System.currentTimeMillis();
                    UploadConfig.recordCallbackFired(LocationUploadService.this);

                    Location loc = result.getLastLocation();
                    if (loc == null) {
                        Log.i(TAG, "skipping location: no_last_location");
                        UploadConfig.recordSkip(LocationUploadService.this, "no_last_location");
                        return;
                    }
                    manejarFix(loc);
                } catch (Throwable t) {
                    String stack = stackToString(t);
                    Log.e(TAG, "onLocationResult CRASH: " + stack);
                    UploadConfig.recordError(LocationUploadService.this, "onLocationResult_crash: " + stack);
                }
            }
        };

        LocationRequest req = new LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalSec * 1000L)
                // Distancia mínima 0: todo fix llega al callback, y el
                // filtro por `distanceMeters` se hace en manejarFix.
                // El intervalo mínimo se fija igual al intervalo pedido.
                .setMinUpdateDistanceMeters(0f)
                .setMinUpdateIntervalMillis(intervalSec * 1000L)
                .build();

        Log.i(TAG, "requestLocationUpdates call started (interval=" + intervalSec + "s, distance=0m forced, priority=BALANCED_POWER_ACCURACY)");

        // El SecurityException puede ser lanzado de forma síncrona, por
        // eso el request va en try/catch además del listener de fallo.
        try {
            client.requestLocationUpdates(req, callback, Looper.getMainLooper())
                    .addOnSuccessListener(v -> {
                        Log.i(TAG, "requestLocationUpdates SUCCESS — el callback debería empezar a disparar");
                        // Set only when Play Services confirms, so it can stay false briefly after
                        // a request that later succeeds.
                        UploadConfig.setLocationRequestRegistrado(LocationUploadService.this, true);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "requestLocationUpdates FAILURE: " + e.getMessage());
                        UploadConfig.setLocationRequestRegistrado(LocationUploadService.this, false);
                        UploadConfig.recordError(LocationUploadService.this, "request_failure: " + e.getMessage());
                    });
        } catch (SecurityException securityException) {
            Log.e(TAG, "requestLocationUpdates SecurityException: " + securityException.getMessage());
            UploadConfig.setLocationRequestRegistrado(LocationUploadService.this, false);
            UploadConfig.recordError(LocationUploadService.this, "security_exception: " + securityException.getMessage());
        }
    }

    /**
     * WATCHDOG — 60s después de armarse, verifica si onLocationResult
     * ya se disparó al menos una vez (según el lastCallbackAt guardado
     * en SharedPreferences). Si nunca se disparó, lo loguea con nivel
     * WARNING y lo registra como error.
     */
    private void armarWatchdog() {
        // Rearming replaces the earlier runnable so repeated starts leave one pending check.
        if (watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
        }
        watchdogRunnable = () -> {
            // Reads preferences rather than lastCallbackLocalAt; resetDiagnostico at start should
            // zero lastCallbackAt, so only callbacks since this start count.
            boolean registered = UploadConfig.prefs(this)
                    .getBoolean("locationRequestRegistrado", false);
            // misma variable que el debug()
            long lastCb = UploadConfig.prefs(this)
                    .getLong("lastCallbackAt", 0);
            if (lastCb == 0) {
                String msg = "still no location after 60s | registered=" + registered;
                Log.w(TAG, msg);
                UploadConfig.recordError(LocationUploadService.this, msg);
            } else {
                // Hubo al menos un callback; no se dispara alarma.
                Log.i(TAG, "watchdog OK — último callback hace " + ((System.currentTimeMillis() - lastCb)/1000) + "s");
            }
        };
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_DELAY_MS);
    }

    private synchronized void manejarFix(Location loc) {
        SharedPreferences p = UploadConfig.prefs(this);

        // Uploads stay paused after a 401/403 or an explicit logout.
        if (p.getBoolean("pausedDueTo401", false)) {
            Log.i(TAG, "skipping location: paused_401");
            UploadConfig.recordSkip(this, "paused_401");
            return;
        }

        long now = System.currentTimeMillis();
        int intervalSec = p.getInt("intervalSeconds", 30);
        int distanceM = p.getInt("distanceMeters", 10);

        // We drop the position if it is "fresh" (less than `intervalSec`
        // since last send) AND it has not moved more than `distanceM`
        // meters.
        if (lastSentAt > 0 && (now - lastSentAt) < (intervalSec * 1000L - 2000L)
                && distanceMeters(loc.getLatitude(), loc.getLongitude()) < distanceM) {
            String razon = "fresh_lt_" + intervalSec + "s_and_distance_lt_" + distanceM + "m";
            Log.i(TAG, "skipping location: " + razon);
            UploadConfig.recordSkip(this, razon);
            return;
        }

        Log.i(TAG, "acquired location lat=" + loc.getLatitude()
                + " lng=" + loc.getLongitude()
                + " acc=" + (int) loc.getAccuracy());
        enviarPost(loc);
    }

    private double distanceMeters(double lat, double lng) {
        // Until a first successful send there is no reference point; infinity makes the distance
        // test fail so the fix is sent.
        if (Double.isNaN(lastSentLat) || Double.isNaN(lastSentLng)) return Double.POSITIVE_INFINITY;
        double R = 6371000; // Earth radius in meters
        double dLat = Math.toRadians(lat - lastSentLat);
        double dLng = Math.toRadians(lng - lastSentLng);
        // Haversine great-circle distance; 0.0001° of latitude is about 11 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lastSentLat)) * Math.cos(Math.toRadians(lat))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    private void enviarPost(Location loc) {
        SharedPreferences p = UploadConfig.prefs(this);
        String apiUrl = p.getString("apiUrl", null);
        String token = p.getString("authToken", null);
        // Read at send time so a token updated or cleared after start takes effect on the next
        // fix.
        if (apiUrl == null || token == null) {
            Log.w(TAG, "skipping location: no_token (apiUrl/token sin configurar)");
            UploadConfig.recordSkip(this, "no_token");
            return;
        }

        // Snapshot del fix ANTES del POST async para que el callback
        // (que corre en otro thread) pueda usarlo; lastSentAt solo se
        // actualiza en onResponse cuando el POST fue exitoso.
        final double sentLat = loc.getLatitude();
        final double sentLng = loc.getLongitude();
        final long t0 = System.currentTimeMillis();

        JSONObject body = new JSONObject();
        try {
            body.put("lat", sentLat);
            body.put("lng", sentLng);
            body.put("accuracy", loc.getAccuracy());
        } catch (Exception e) {
            Log.e(TAG, "JSON build error: " + e.getMessage());
            UploadConfig.recordError(this, "json_build: " + e.getMessage());
            return;
        }

        // apiUrl is passed straight to the builder; a malformed URL throws here and is caught by
        // onLocationResult's handler.
        Request req = new Request.Builder()
                .url(apiUrl)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();

        Log.i(TAG, "POST attempt to " + apiUrl);
        http.newCall(req).enqueue(new Callback() {
            // Failed sends do not advance lastSentAt, so the next fix is never held back by the
            // duplicate filter.
            @Override
            public void onFailure(Call call, IOException e) {
                // En fallo de red se registra el intento con código 0.
                UploadConfig.recordPostAttempt(LocationUploadService.this, 0);
                // Capture the exception class name so different network
                // failures can be told apart.
                String nombreClase = e.getClass().getSimpleName();
                String msg = "network_" + nombreClase + ": " + e.getMessage();
                Log.w(TAG, "POST FAIL network: " + e.getMessage());
                UploadConfig.recordError(LocationUploadService.this, msg);
            }
            @Override
            public void onResponse(Call call, Response res) {
                try {
                    long latencia = System.currentTimeMillis() - t0;
                    int code = res.code();
                    UploadConfig.recordPostAttempt(LocationUploadService.this, code);
                    Log.i(TAG, "POST result " + code + " (" + latencia + "ms)");
                    if (code == 200 || code == 204) {
                        // `lastSentAt` refleja un POST entregado, no solo
                        // capturado.
                        synchronized (LocationUploadService.this) {
                            lastSentAt = System.currentTimeMillis();
                            lastSentLat = sentLat;
                            lastSentLng = sentLng;
                        }
                        UploadConfig.recordPostOk(LocationUploadService.this);
                    } else {
                        // anti-duplicate NO avanza en error HTTP.
                        String cuerpo = "";
                        try {
                            cuerpo = res.body() != null ? res.body().string() : "";
                            // Truncated to 200 characters to keep the stored error value small.
                            if (cuerpo.length() > 200) cuerpo = cuerpo.substring(0, 200);
                        } catch (Exception ignored) {}
                        if (code == 401 || code == 403) {
                            Log.w(TAG, "POST result " + code + " → service paused (" + cuerpo + ")");
                            // 401 and 403 both pause uploads and drop the token until configure or
                            // updateAuthToken supplies a new one.
                            UploadConfig.clearTokenAndPause(LocationUploadService.this);
                            UploadConfig.recordError(LocationUploadService.this, "auth_expired_" + code);
                            broadcastTokenExpired();
                        } else {
                            Log.w(TAG, "POST FAIL " + code + " (" + cuerpo + ")");
                            UploadConfig.recordError(LocationUploadService.this, "http_" + code + ": " + cuerpo);
                        }
                    }
                } catch (Throwable t) {
                    // Same rationale as onLocationResult wrapping: log and
                    // record instead of letting the callback throw.
                    String stack = stackToString(t);
                    Log.e(TAG, "POST onResponse CRASH: " + stack);
                    UploadConfig.recordError(LocationUploadService.this, "unexpected_response: " + stack);
                } finally {
                    // Closing in finally releases the connection whether the body was read or not.
                    res.close();
                }
            }
        });
    }

    private void broadcastTokenExpired() {
        Intent i = new Intent(EVENT_TOKEN_EXPIRED);
        // Limit delivery to our own app — the receiver is in LocationUploadPlugin.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Convert any Throwable to its full stack trace as a string,
     * truncated to 800 characters so the SharedPreference value stays
     * small.
     */
    private static String stackToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // Limited to 800 characters to keep the stored preference small.
        return s.length() > 800 ? s.substring(0, 800) : s;
    }

    private void crearCanal() {
        // Channels exist only from API 26; earlier versions use the builder priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Reporte a la cooperativa",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Mantiene activo el envío de ubicación al backend de Por Ti Manta.");
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; SINGLE_TOP avoids stacking a
        // new activity when already on top.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Por Ti Manta")
                .setContentText("Reportando a la cooperativa")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pi)
                .build();
    }
}
