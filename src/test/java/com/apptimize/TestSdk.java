package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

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
        initialize(options);
    }

    /** Setup's own initialization without the reset, so that what the app set before setup stays. */
    static void initialize(ApptimizeOptions options) {
        Context context = context();
        Apptimize.prepare(context);
        Apptimize.sessionLogger = new SessionLogger(context, options.isMultiprocessModeEnabled());
        Apptimize.initialize(context, "test-app-key", AppEnvironment.createState(context), options, new Properties());
    }

    /** Opens the SDK's database of the given name, running its work on the calling thread. */
    static HandleProvider open(String name) {
        return DatabaseOpenHelper.open(context(), name, Runnable::run);
    }

    /** @return the event of the given name among the stored ones, or null */
    static JSONObject stored(List<JSONObject> events, String name) {
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    /** @return the first result that is not null, within a minute, or null */
    static <T> T poll(Supplier<T> found) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T result = found.get();
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** @return the event of the given name in the started engine's queue, or null */
    static JSONObject tracked(String name) {
        return stored(Apptimize.engine.getExperimentManager().eventQueue.getEvents(), name);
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

    /**
     * Starts the stand-in server stubs/server/{name}.java on a free loopback port with a file of the given text; the
     * stubs are found beside the example manifest that the test run is configured with.
     */
    static Process startStub(String name, String fileText) throws Exception {
        Properties config = new Properties();
        try (InputStream in = TestSdk.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File project = new File(config.getProperty("android_merged_manifest")).getParentFile().getParentFile();
        File file = File.createTempFile(name, ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fileText.getBytes(StandardCharsets.UTF_8));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        return new ProcessBuilder(java, new File(project, "stubs/server/" + name + ".java").getPath(), "0",
                file.getPath()).redirectErrorStream(true).start();
    }
}
