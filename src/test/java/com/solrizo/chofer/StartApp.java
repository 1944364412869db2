package com.solrizo.chofer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric: Android launches MainActivity, then the web app and the phone
 * play one short session against the backend stand-in, printing what the bridge answers.
 */
public class StartApp extends AppHost {

    /**
     * This runs the one test below through JUnitCore, prints any failure traces, and exits with 0
     * on success or 1 on failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        launchTracking();
        System.out.println("bridge up, debug(): " + call("LocationUploadPlugin", "debug", "{}").getJSONObject("data"));
        // Interval and distance are left out here, so the app's own values apply.
        call("LocationUploadPlugin", "configure",
                "{\"apiUrl\":\"" + backend.url() + "\",\"authToken\":\"driver-token\"}");
        call("LocationUploadPlugin", "start", "{}");
        fix(-0.9677, -80.7089, 1);
        waitFor(() -> backend.positions().size() == 1);
        // The fix comes 40 s later and about 3 km away, so the duplicate filter lets it through.
        fix(-0.9500, -80.7300, 40);
        waitFor(() -> backend.positions().size() == 2);
        call("LocationUploadPlugin", "stop", "{}");
        System.out.println("backend received: " + backend.positions());
        System.out.println("debug(): " + call("LocationUploadPlugin", "debug", "{}").getJSONObject("data"));
    }
}
