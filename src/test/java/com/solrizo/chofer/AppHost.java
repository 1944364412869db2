package com.solrizo.chofer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import cooperative.CooperativeBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the tests and the start command: the WebView package that a
 * phone has, the WebView provider's ServiceWorkerController that Robolectric lacks, Android creating
 * and stopping the service that the app asks for, the GPS's fixes, and the web app's calls through
 * the bridge's message path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /** Robolectric has no WebView provider to hand out a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller on each call: its settings are null and any client passed in is
            // dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. The tests check the app's settings through this file, so the name
     * has to match the one the app writes.
     */
    protected final SharedPreferences prefs = app.getSharedPreferences("solrizo_upload_v1", 0);
    protected CooperativeBackend backend;
    protected MainActivity activity;
    protected ServiceController<LocationUploadService> service;
    /**
     * Counts calls within one test instance, giving callback ids cb1, cb2, and so on.
     */
    private int callbacks;
    /**
     * Each startCommand gets the next start id (1, 2, ...), including across a recreated service.
     */
    private int startId;

    protected void launch() {
        PackageInfo webView = new PackageInfo();
        // This has to be set before buildActivity so the activity finds a WebView package when it
        // starts.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call as native-bridge.js does and returns its callbackId without waiting. */
    protected String post(String pluginId, String methodName, String options) {
        // The id only needs to be unique within a test, so that answer() can pick out its own
        // reply.
        String callbackId = "cb" + ++callbacks;
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        // options goes in as raw JSON, so pass an object literal such as "{}". pluginId and
        // methodName must not contain a double quote.
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return callbackId;
    }

    /** Waits for the answer that the bridge hands the web app as window.Capacitor.fromNative(...). */
    protected JSONObject answer(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        String[] js = new String[1];
        waitFor(() -> {
            // Only the last evaluated script is checked. If another answer is evaluated after this
            // one before a check runs, the wait times out.
            js[0] = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return js[0] != null && js[0].contains("\"callbackId\":\"" + callbackId + "\"");
        });
        // This runs once more so that a service the call asked for exists when the answer is
        // returned.
        runServices();
        // The prefix and the closing parenthesis are cut off: "window.Capacitor.fromNative({...})"
        // gives "{...}".
        return new JSONObject(js[0].substring(prefix.length(), js[0].length() - 1));
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** Android's part: creates, starts and destroys LocationUploadService as the app asks. */
    protected void runServices() {
        Intent intent;
        // Every pending start is drained. The first one creates the service, and later ones
        // restart that same instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(LocationUploadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Only one stop request is taken per pass. Setting the field to null lets the next start
        // create a fresh service.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app with the backend stand-in for "driver-token"; the driver grants fine location. */
    protected void launchTracking() throws IOException {
        backend = new CooperativeBackend("driver-token");
        // The permission is granted before launch so the activity already has it when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
    }

    @After
    public void closeBackend() {
        if (backend != null) {
            backend.close();
        }
    }

    /** The GPS: after the given seconds, a fix at lat/lng. */
    protected void fix(double lat, double lng, int secondsLater) {
        // Looper time is moved on first, so the fix's elapsed-realtime stamp lies secondsLater
        // after the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Tests expect this 5 m accuracy to reach the backend.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and runs the host's part until the condition holds, for 10 s at most. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s is wall-clock time, not looper time; the backend and the uploads run on other
        // threads.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // The 10 ms real sleep gives those threads time to make progress between checks.
            Thread.sleep(10);
        }
    }
}
