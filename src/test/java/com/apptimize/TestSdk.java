package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK in a test as setup does, past the process check that the hidden strings stop
 * (AppEnvironment.getCurrentProcessName asks for the system service named ""), and resets its statics.
 */
final class TestSdk {
    private TestSdk() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        Apptimize.started = false;
        Apptimize.sessionLogger = null;
        Apptimize.environment = null;
        Apptimize.connectivity = null;
        Apptimize.engine = null;
        Apptimize.controller = null;
        Apptimize.metadataFetcher = null;
        Apptimize.viewTracker = null;
        Apptimize.lifecycleTracker = null;
        Apptimize.foregroundTracker = null;
        Apptimize.runListener = null;
        Apptimize.processedListeners = new ArrayList<>();
        Apptimize.pendingUserAttributes = new HashMap<>();
        Apptimize.pendingCustomAttributes = new HashMap<>();
    }

    /** Runs setup's own initialization: the environment and trackers, the session logger, then AppInitTask. */
    static void start(ApptimizeOptions options) {
        reset();
        Context context = context();
        Apptimize.prepare(context);
        Apptimize.sessionLogger = new SessionLogger(context, options.isMultiprocessModeEnabled());
        Apptimize.initialize(context, "test-app-key", AppEnvironment.createState(context), options, new Properties());
    }

    interface Action {
        void run() throws Exception;
    }

    /** @return the first exception that ends a thread of the SDK's while the action runs, within a few seconds */
    static Throwable uncaughtDuring(Action action) throws Exception {
        BlockingQueue<Throwable> thrown = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            action.run();
            return thrown.poll(20, TimeUnit.SECONDS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** A successful fetch's connection, whose answer has no ETag. */
    static HttpURLConnection connection() throws Exception {
        return new HttpURLConnection(new URL("http://localhost/summary")) {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    /**
     * Hands the metadata to the started engine as a successful fetch does and waits for its evaluation's stop on the
     * SDK's pool: RequestEngine.saveState, whose bridge the hidden method names leave null.
     */
    static void fetched(JSONObject metadata) throws Exception {
        Throwable stop = uncaughtDuring(() -> Apptimize.metadataFetcher.onSuccess(metadata, connection()));
        assertEquals("saveState", stop.getStackTrace()[0].getMethodName());
    }
}
