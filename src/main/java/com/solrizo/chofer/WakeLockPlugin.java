/*
 * Gives JavaScript four Capacitor plugin methods: take and release one CPU-only partial wake lock,
 * and check or request this app's exemption from battery optimization. The wake lock is created on
 * the first acquire and kept in an instance field, so release only affects the lock made by
 * acquire on the same plugin instance. Each method resolves with a small object; acquire and
 * requestIgnoreBatteryOptimizations reject when an exception is thrown, while release and
 * isIgnoringBatteryOptimizations resolve with false instead.
 */
package com.solrizo.chofer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Wake Lock + Battery Optimization plugin para Capacitor.
 *
 * Usa PARTIAL_WAKE_LOCK (la CPU se mantiene viva sin tocar la pantalla), y
 * el método `requestIgnoreBatteryOptimizations` abre el dialog oficial del
 * sistema para que el chofer apruebe ignorar battery optimization.
 *
 * Métodos:
 *   - acquire(timeoutMs)  -> { held }
 *   - release()           -> { held }
 *   - requestIgnoreBatteryOptimizations()  -> { alreadyIgnoring }
 *   - isIgnoringBatteryOptimizations()     -> { ignoring }
 */
@CapacitorPlugin(name = "WakeLockPlugin")
public class WakeLockPlugin extends Plugin {

    private static final String TAG = "SolrizoWakeLock";
    /**
     * Name given to newWakeLock to identify this lock; it does not affect behaviour.
     */
    private static final String LOCK_TAG = "SolriZo::TrackingWakeLock";
    // Default timeout 6h. Si el release() no llega, el lock se libera solo
    // y no drena batería indefinidamente.
    private static final long DEFAULT_TIMEOUT_MS = 6L * 60L * 60L * 1000L;

    /**
     * Null until the first acquire, then reused by every later acquire and release.
     */
    private PowerManager.WakeLock wakeLock;

    @PluginMethod
    public void acquire(PluginCall call) {
        try {
            // A missing timeoutMs falls back to the 6 hour default.
            long timeout = call.getData().optLong("timeoutMs", DEFAULT_TIMEOUT_MS);
            // Zero or negative values also fall back, so timeoutMs 0 gives 21,600,000 ms instead
            // of a lock that never expires.
            if (timeout <= 0) timeout = DEFAULT_TIMEOUT_MS;

            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getContext()
                    .getSystemService(Context.POWER_SERVICE);
                // PARTIAL_WAKE_LOCK: CPU corre, pantalla puede apagarse.
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    LOCK_TAG
                );
                // With reference counting off, one release frees the lock no matter how many
                // acquires came before it.
                wakeLock.setReferenceCounted(false);
            }

            // A repeat acquire while the lock is held does not restart the timer, so the first
            // timeout still applies.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(timeout);
                Log.i(TAG, "acquire OK (timeout=" + timeout + "ms)");
            } else {
                Log.i(TAG, "acquire skipped — ya estaba adquirido");
            }

            JSObject ret = new JSObject();
            // Reports the real state after the attempt rather than assuming success.
            ret.put("held", wakeLock.isHeld());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "acquire error: " + e.getMessage());
            call.reject("No se pudo adquirir el wake lock: " + e.getMessage());
        }
    }

    @PluginMethod
    public void release(PluginCall call) {
        try {
            // The null check covers release before any acquire; an expired timeout also lands in
            // the skip branch.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "release OK");
            } else {
                Log.i(TAG, "release skipped — no estaba adquirido");
            }
            JSObject ret = new JSObject();
            ret.put("held", wakeLock != null && wakeLock.isHeld());
            call.resolve(ret);
        } catch (Exception e) {
            // Release never rejects: any exception is logged and reported to the caller as not
            // held.
            Log.w(TAG, "release warning: " + e.getMessage());
            JSObject ret = new JSObject();
            ret.put("held", false);
            call.resolve(ret);
        }
    }

    /**
     * Abre el dialog del sistema "Permitir a esta app ignorar la optimización de
     * batería".
     *
     * Usa ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + URI package:.
     * Requiere el permiso REQUEST_IGNORE_BATTERY_OPTIMIZATIONS en AndroidManifest.
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            Context ctx = getContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            String pkg = ctx.getPackageName();

            // Read before the dialog opens, so the result says whether the dialog was skipped, not
            // what the user chose.
            boolean alreadyIgnoring = pm.isIgnoringBatteryOptimizations(pkg);
            JSObject ret = new JSObject();
            ret.put("alreadyIgnoring", alreadyIgnoring);

            if (!alreadyIgnoring) {
                Intent intent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                );
                intent.setData(Uri.parse("package:" + pkg));
                // Needed because getContext() may not be an Activity, and starting an activity
                // from another context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Log.i(TAG, "requestIgnoreBatteryOptimizations dialog abierto");
            } else {
                Log.i(TAG, "requestIgnoreBatteryOptimizations ya estaba en whitelist");
            }
            // Resolves at once, without waiting for the user's answer; call
            // isIgnoringBatteryOptimizations afterwards to learn it.
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "requestIgnoreBatteryOptimizations error: " + e.getMessage());
            call.reject("No se pudo abrir el dialog de optimización de batería: "
                + e.getMessage());
        }
    }

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        try {
            Context ctx = getContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            JSObject ret = new JSObject();
            ret.put("ignoring", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            call.resolve(ret);
        } catch (Exception e) {
            // An error is reported as not ignoring, so the caller treats the app as still
            // optimized.
            Log.w(TAG, "isIgnoringBatteryOptimizations error: " + e.getMessage());
            JSObject ret = new JSObject();
            ret.put("ignoring", false);
            call.resolve(ret);
        }
    }
}
