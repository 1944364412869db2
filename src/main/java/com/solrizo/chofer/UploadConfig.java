package com.solrizo.chofer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Constantes y helpers para la configuracion del upload.
 *
 * Settings persistidos en SharedPreferences bajo PREFS:
 *  - intervalSeconds:                intervalo (sec)
 *  - distanceMeters:                 filtro por distancia (m)
 *  - running:                        estado de marcha
 *  - authToken:                      token del chofer autenticado
 *  - apiUrl:                         endpoint POST positions
 *  - lastPostAt:                     timestamp ms último POST OK
 *  - lastPostAttemptAt:              timestamp ms último intento
 *  - lastError:                      último error (truncado a 240 chars)
 *  - pausedDueTo401:                 true si se disparó 401
 *  - locationRequestRegistrado:      info diag del tracking registrado
 *  - lastCallbackAt:                 último timestamp del callback
 *  - lastSkipReason:                 último motivo por el que se saltó un POST
 *  - lastPostStatusCode:             status del último intento POST
 */
public class UploadConfig {

    /**
     * Every getter and setter goes through this file name, so renaming it leaves all previously
     * saved settings behind in the old file.
     */
    private static final String PREFS = "solrizo_upload_v1";

    public static final String KEY_INTERVAL_S = "intervalSeconds";
    public static final String KEY_DISTANCE_M = "distanceMeters";
    public static final String KEY_RUNNING    = "running";

    public static final String KEY_AUTH_TOKEN   = "authToken";
    public static final String KEY_API_URL      = "apiUrl";
    public static final String KEY_LAST_POST_AT = "lastPostAt";
    public static final String KEY_LAST_ERROR   = "lastError";
    public static final String KEY_PAUSED_401   = "pausedDueTo401";

    // Claves de diagnostico.
    public static final String KEY_LOC_REQ_REGISTRADO = "locationRequestRegistrado";
    public static final String KEY_LAST_CALLBACK_AT   = "lastCallbackAt";
    public static final String KEY_LAST_SKIP_REASON   = "lastSkipReason";
    public static final String KEY_LAST_POST_ATTEMPT_AT = "lastPostAttemptAt";
    public static final String KEY_LAST_POST_STATUS   = "lastPostStatusCode";

    /**
     * apply() in all the writers below is asynchronous, so a read right after a write in another
     * process may not yet see it.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called when the server answers 401. The pause flag is set in the same edit that drops the
     * token, so no reader sees the token gone without the pause.
     */
    public static void clearTokenAndPause(Context ctx) {
        prefs(ctx).edit()
            .remove(KEY_AUTH_TOKEN)
            .putBoolean(KEY_PAUSED_401, true)
            .apply();
    }

    /**
     * A new token always clears the 401 pause in the same edit, so storing credentials is what
     * resumes uploads.
     */
    public static void setToken(Context ctx, String token) {
        prefs(ctx).edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putBoolean(KEY_PAUSED_401, false)
            .apply();
    }

    /**
     * Clears lastError so a success hides the previous failure. lastPostAttemptAt and the status
     * code are written separately by recordPostAttempt.
     */
    public static void recordPostOk(Context ctx) {
        prefs(ctx).edit()
            .putLong(KEY_LAST_POST_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply();
    }

    /**
     * Null is stored as an empty string, and anything longer than 240 characters is cut to its
     * first 240, for example a 1000-character stack message keeps characters 0 to 239.
     */
    public static void recordError(Context ctx, String err) {
        String safe = err == null ? "" : (err.length() > 240 ? err.substring(0, 240) : err);
        prefs(ctx).edit().putString(KEY_LAST_ERROR, safe).apply();
    }

    public static void setRunning(Context ctx, boolean running) {
        prefs(ctx).edit().putBoolean(KEY_RUNNING, running).apply();
    }

    // ── Diagnostico ──

    public static void setLocationRequestRegistrado(Context ctx, boolean ok) {
        prefs(ctx).edit().putBoolean(KEY_LOC_REQ_REGISTRADO, ok).apply();
    }

    public static void recordCallbackFired(Context ctx) {
        prefs(ctx).edit().putLong(KEY_LAST_CALLBACK_AT, System.currentTimeMillis()).apply();
    }

    public static void recordSkip(Context ctx, String razon) {
        prefs(ctx).edit().putString(KEY_LAST_SKIP_REASON, razon).apply();
    }

    /**
     * Records every attempt whatever its outcome, so comparing lastPostAttemptAt with lastPostAt
     * shows how long posts have been failing.
     */
    public static void recordPostAttempt(Context ctx, int statusCode) {
        prefs(ctx).edit()
            .putLong(KEY_LAST_POST_ATTEMPT_AT, System.currentTimeMillis())
            .putInt(KEY_LAST_POST_STATUS, statusCode)
            .apply();
    }

    /**
     * Only the diagnostic keys are removed. The token, the settings, the running flag, lastPostAt
     * and lastError survive a reset.
     */
    public static void resetDiagnostico(Context ctx) {
        prefs(ctx).edit()
            .remove(KEY_LOC_REQ_REGISTRADO)
            .remove(KEY_LAST_CALLBACK_AT)
            .remove(KEY_LAST_SKIP_REASON)
            .remove(KEY_LAST_POST_ATTEMPT_AT)
            .remove(KEY_LAST_POST_STATUS)
            .apply();
    }
}
