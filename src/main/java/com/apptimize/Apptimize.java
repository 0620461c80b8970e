/*
 * Holds the SDK's shared state in static fields and routes each public call. Before setup has
 * built the engine, calls return defaults or buffer their input in the pending fields, which the
 * engine takes over once built; after that they go to the engine. setup first runs prepare to
 * build the environment, listener registry, filter and lifecycle trackers, then runs the init
 * task. Listener registration runs under lock, while the other calls read engine once into a
 * local, so the check and the use see the same value.
 */
package com.apptimize;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The SDK's entry point: an app calls {@link #setup} from its Application, then runs tests, reads variables and
 * tracks events through the static calls here.
 */
public final class Apptimize {
    /** The properties file an app may ship in its assets to configure the SDK. */
    static final String PROPERTIES_FILE = "sdk.properties";

    /**
     * Guards prepare and the three listener calls, so their checks of environment or engine and
     * the updates that follow happen as one step.
     */
    static final Object lock = new Object();
    static final String TAG = "SDK";
    static boolean started;
    static int flag;

    static SessionLogger sessionLogger;
    static final InitGuard initGuard = new InitGuard();
    static final SdkRuntime runtime = new SdkRuntime();
    /** The first metadata fetch counts it down, whatever its outcome. */
    static final CountDownLatch metadataLatch = new CountDownLatch(1);

    /** The permission needed to read the network state; without it the device counts as online. */
    static final String NETWORK_STATE_PERMISSION = android.Manifest.permission.ACCESS_NETWORK_STATE;
    /** Event builders the app registers before setup; the event recorder takes them over. */
    static final PendingBuilderRegistry pendingBuilders = new PendingBuilderRegistry();
    /** The customer user id, sent with each metadata fetch. */
    static final SupplierCallback<String> userIdSupplier = new UserIdSupplier();

    static Environment environment;
    static ConnectivityChecker connectivity;
    static ApptimizeBridge engine;
    static Controller controller;
    static MetadataFetcher metadataFetcher;
    static ActivityViewTracker viewTracker;
    static ListenerRegistry hooks;
    static ActivityFilter filter;
    static ActivityLifecycleTracker lifecycleTracker;
    static ForegroundTracker foregroundTracker;

    // Set before setup, handed to the engine when it is built.
    static OnExperimentRunListener runListener;
    /**
     * A plain list, changed only under lock in this class; prepare puts the latch listener in it
     * before any listener from the app.
     */
    static List<OnExperimentsProcessedListener> processedListeners = new ArrayList<>();
    static Map<String, Object> pendingUserAttributes = new HashMap<>();
    static Map<String, Object> pendingCustomAttributes = new HashMap<>();

    /** Told when a code-block test or variable of a test runs for this device. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    /** Told each time the SDK has processed new metadata. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    private Apptimize() {
    }

    /** Sets the SDK up for this app; call it once, from the Application's onCreate. */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        // prepare must come first, since the init task expects the environment and trackers it
        // builds.
        prepare(context);
        new ApptimizeInitTask(options, context, appKey).run();
    }

    /** Builds what the setup task expects to find: the environment and the lifecycle trackers. */
    static void prepare(Context context) {
        synchronized (lock) {
            // Only the first call builds anything, so a repeated setup reuses the same
            // environment, registry, filter and trackers, and the latch listener is added only
            // once.
            if (environment == null) {
                environment = new Environment(context.getApplicationContext());
                processedListeners.add(new MetadataLatchListener());
                hooks = new ListenerRegistry(context.getClassLoader());
                filter = new ActivityFilter();
                // Both trackers share the registry, the environment and the one filter, so
                // blocking that filter stops delivery to both.
                lifecycleTracker = new ActivityLifecycleTracker(hooks, environment, filter);
                foregroundTracker = new ForegroundTracker(hooks, environment, filter);
            }
        }
    }

    /** Tracks one occurrence of the named event. */
    public static void track(String eventName) {
        new MetricRunnable(eventName).run();
    }

    /** Tracks the named event with a value. */
    public static void track(String eventName, double value) {
        new RecordMetricTask(eventName, value).run();
    }

    public static void setCustomerUserId(String customerUserId) {
        new UserIdUpdater(customerUserId).run();
    }

    public static String getCustomerUserId() {
        return new UserIdSupplier().invoke();
    }

    /** @return the tests this device takes part in, by test name */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new TestInfoProvider(options()).invoke();
    }

    /** Forces the variant with this id for this device. */
    public static void forceVariant(long variantId) {
        new VariantTrackingTask(variantId).run();
    }

    /** Runs the variant of the named code-block test that applies to this device, else its baseline. */
    public static RuntimeException runTest(String testName, ApptimizeTest test) {
        ApptimizeBridge bridge = engine;
        if (bridge == null) {
            // Without an engine the baseline always runs and null is returned.
            test.baseline();
            return null;
        }
        return bridge.runTest(testName, test);
    }

    /** @return the variable's value for this device, else its default */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(ApptimizeVar<T> variable) {
        ApptimizeBridge bridge = engine;
        return bridge == null ? (T) VariableAccessor.getDefaultValue(variable) : bridge.getVariable(variable);
    }

    public static void setUserAttribute(String name, Object value) {
        ApptimizeBridge bridge = engine;
        if (bridge == null) {
            // Before the engine exists the attribute waits in the pending map, and a later call
            // with the same name overwrites the earlier value.
            pendingUserAttributes.put(name, value);
        } else {
            bridge.setValue(name, value);
        }
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        ApptimizeBridge bridge = engine;
        if (bridge == null) {
            // putAll merges into what is pending rather than replacing it; e.g. pending
            // {plan=gold} plus {age=30} leaves both entries.
            pendingUserAttributes.putAll(attributes);
        } else {
            bridge.setValues(AttributeScope.DEFAULT, attributes);
        }
    }

    public static void clearUserAttributes() {
        ApptimizeBridge bridge = engine;
        if (bridge == null) {
            // Before the engine exists, clearing empties only the pending map.
            pendingUserAttributes.clear();
        } else {
            bridge.resetValues(AttributeScope.DEFAULT);
        }
    }

    public static Map<String, Object> getUserAttributes() {
        ApptimizeBridge bridge = engine;
        // Before the engine exists a new map is returned, so the caller cannot change the pending
        // attributes through it.
        return bridge == null ? new HashMap<>(pendingUserAttributes) : bridge.getValues(AttributeScope.DEFAULT);
    }

    /** Tracks an event with attributes. */
    public static void trackEvent(String eventName, Map<String, Object> attributes) {
        ApptimizeBridge bridge = engine;
        // Before the engine exists the event is dropped, not buffered.
        if (bridge != null) {
            bridge.trackEvent(eventName, EventPayload.METRIC, attributes);
        }
    }

    /** Adds the value to the named metric's running total. */
    public static void addToMetric(String metricName, double value) {
        ApptimizeBridge bridge = engine;
        // Likewise dropped before the engine exists.
        if (bridge != null) {
            bridge.addDouble(metricName, value);
        }
    }

    /** @return the variants of the current metadata, by variant id */
    public static Map<Long, Map<String, Object>> getVariants() {
        ApptimizeBridge bridge = engine;
        // Before the engine exists a fresh empty map comes back, never null.
        return bridge == null ? new HashMap<>() : bridge.getHistory();
    }

    public static String getDeviceId() {
        ApptimizeBridge bridge = engine;
        // Null until the engine exists.
        return bridge == null ? null : bridge.getDeviceId();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (lock) {
            if (engine == null) {
                // Before the engine exists only one run listener is kept, so a second call
                // replaces the first; after that, each call adds a listener.
                runListener = listener;
            } else {
                engine.addRunListener(listener);
            }
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (engine == null) {
                processedListeners.add(listener);
            } else {
                engine.addProcessedListener(listener);
            }
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (engine == null) {
                // ArrayList.remove matches by equals, which for a lambda or anonymous listener
                // means the very instance that was added.
                processedListeners.remove(listener);
            } else {
                engine.removeProcessedListener(listener);
            }
        }
    }

    /** Writes out the events and values the SDK holds. */
    public static void flush() {
        ApptimizeBridge bridge = engine;
        if (bridge != null) {
            bridge.flush();
        }
    }

    private static ApptimizeOptions options() {
        ApptimizeBridge bridge = engine;
        // Before the engine exists a default options object is built on each call.
        return bridge == null ? new ApptimizeOptions() : bridge.getOptions();
    }

    /** Without method hooks no view can change, so images need no preparing. */
    static boolean hooksUnavailable() {
        return !NativeLoader.isAvailable();
    }

    /** Carries out a disable: stops the engine once setup is done with it. */
    static void applyDisable() {
        // end runs in finally, so the guard is released even if a step of the disable throws.
        initGuard.begin();
        try {
            sessionLogger.setDisabled();
            filter.block();
            if (engine != null) {
                engine.getExperimentManager().shutdown();
            }
        } finally {
            initGuard.end();
        }
    }

    /** Disables the SDK for the rest of this run (the SDK's service asks it of every process). */
    static void disable() {
        SessionLogger logger = sessionLogger;
        // The disable goes ahead only when a logger exists and its requestDisable returns true;
        // before a logger is set the call does nothing.
        if (logger != null && logger.requestDisable()) {
            applyDisable();
        }
    }

    static void initialize(Context context, String appKey, PairingState keyState, ApptimizeOptions options,
                           Properties properties) {
        new AppInitTask(appKey, context, properties, options, keyState).run();
    }

    /** Reads the properties file the app ships in its assets; an app without one gets empty properties. */
    static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        // try-with-resources closes the asset stream; a missing file raises IOException, which is
        // logged at debug level and leaves the properties empty.
        try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Logger.debug(TAG, "No " + PROPERTIES_FILE + " in the app's assets");
        }
        return properties;
    }

    /** Applies the properties that choose the server: a region in them sets the address of the requests. */
    static void applyRegion(Context context, Properties properties) {
        String region = ApptimizeBridge.getRegion(properties);
        // With no region in the properties the existing override is left as it was.
        if (region != null) {
            DebugFlags.configOverride = region;
        }
    }

    /** Waits, as long as the options allow, for metadata to be processed. */
    static void waitForMetaData(ApptimizeOptions options, WaitReason reason) {
        new MetaDataUpdateTask(options, reason).run();
    }

    /** Counts the metadata latch down when metadata has been processed. */
    private static final class MetadataLatchListener implements OnExperimentsProcessedListener {
        @Override
        public void onExperimentsProcessed() {
            // Runs for every processed round, but only the first one changes the latch.
            metadataLatch.countDown();
        }
    }
}
