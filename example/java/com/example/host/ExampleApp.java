/*
 * Sets the SDK up from the Application's onCreate with info-level logging and a metadata update
 * timeout, and keeps any runtime exception from setup in a static field so the example can print
 * it instead of crashing.
 */
package com.example.host;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

/** The example host app: sets the SDK up from onCreate, as an app does. */
public class ExampleApp extends Application {
    static final String APP_KEY = "example-app-key";

    /** What setup threw, if it did; the example prints it. */
    static Throwable setupFailure;

    @Override
    public void onCreate() {
        super.onCreate();
        ApptimizeOptions options = new ApptimizeOptions()
                .setLogLevel(ApptimizeOptions.LogLevel.INFO)
                .setUpdateMetaDataTimeout(1000L);
        // A failed setup is recorded rather than rethrown, so the app and its activity still start
        // under the test runner.
        try {
            Apptimize.setup(this, APP_KEY, options);
        } catch (RuntimeException e) {
            setupFailure = e;
        }
    }
}
