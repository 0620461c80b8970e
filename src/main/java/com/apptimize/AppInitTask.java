/*
 * Performs one-time startup wiring as a Runnable, with every step run while holding a shared
 * static lock so no other code synchronized on it can run midway. It resolves the dashboard
 * endpoint, server configuration and app secret from defaults, debug flags and the configurable
 * properties. It then opens the primary and internal databases and builds the HTTP client, stores,
 * recorder, engine and metadata fetcher in dependency order, publishing several of them to static
 * fields. A dashboard EventHub exists only in developer mode, and a view tracker only when
 * NativeLoader reports availability. A ConfigException from any step is logged and ends the
 * process.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;

final class AppInitTask implements Runnable {
    /**
     * These constructor arguments are kept only for run; the DashboardCommandRelay built in
     * developer mode receives this task itself.
     */
    final Properties configurableProperties;
    final Context context;
    final ApptimizeOptions options;
    final String inputAppKey;
    final PairingState pairingInfo;
    /**
     * Twelve messages filled by the static initializer; run uses each of indices 0 to 11 exactly
     * once, as log text, a format pattern, the default endpoint, a dashboard error or a map key.
     */
    private static final String[] strings;

    AppInitTask(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, PairingState pairingInfo) {
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    @Override
    public void run() {
        try {
            // Other code synchronizing on this lock blocks until the wiring below finishes; on a
            // ConfigException the lock is released as control leaves the block.
            synchronized (Apptimize.lock) {
                Logger.info(Apptimize.TAG, strings[7] + inputAppKey + strings[3]);

                // The session begun here is ended only after the dashboard refresh request, before
                // the disable check, controller creation and recorder start.
                Session session = SessionManager.begin();
                // This value is read once and reused as the device id for the uploader, engine,
                // device name and EventHub.
                final String deviceId = AppEnvironment.getSettingValue(context, Apptimize.environment);
                // Endpoint precedence: the table default, then a non-null debug override, then a
                // non-null environment from the properties; with both overrides set, the
                // properties value wins.
                String actionEndpointBase = strings[1];
                if (DebugFlags.endpointOverride != null) {
                    actionEndpointBase = DebugFlags.endpointOverride;
                }
                String env = ApptimizeBridge.getEnvironment(this.configurableProperties);
                if (env != null) {
                    actionEndpointBase = env;
                }

                ServerEndpoints configManagerConfig;
                // A null flag from the properties falls back to the debug setting, and the result
                // chooses between ServerEndpoints built from the override and the no-argument
                // ServerEndpoints.
                Boolean configurableEnabled = ApptimizeBridge.getEnabledFlag(this.configurableProperties);
                if (configurableEnabled == null) {
                    configurableEnabled = DebugFlags.useConfigOverride;
                }
                if (configurableEnabled) {
                    // loadConfigOverride is called only while the override field is still null,
                    // and always before that field is passed to ServerEndpoints.
                    if (DebugFlags.configOverride == null) {
                        DebugFlags.loadConfigOverride();
                    }
                    configManagerConfig = new ServerEndpoints(DebugFlags.configOverride);
                } else {
                    configManagerConfig = new ServerEndpoints();
                }

                String appSecret = ApptimizeBridge.getAppSecret(this.configurableProperties);
                // Without a secret in the properties, the key given to the constructor is used;
                // this value reaches the HTTP client, key check, uploader, engine, hub, bridge and
                // the INITIALIZED event.
                if (appSecret == null) {
                    appSecret = this.inputAppKey;
                }

                // Both handles use the pool executor; the primary one backs every store built
                // below, while the internal one goes only to the engine and the bridge.
                HandleProvider db = DatabaseOpenHelper.open(context, DbNames.primary, AsyncExecutors.threadPoolExecutor);
                HandleProvider sdkInternalDb = DatabaseOpenHelper.open(context, DbNames.sdkInternal, AsyncExecutors.threadPoolExecutor);

                // The checker is stored statically before the HTTP client receives it, and its
                // isOffline result is read once when the hub is created.
                Apptimize.connectivity = new ConnectivityChecker(context, Apptimize.NETWORK_STATE_PERMISSION, Apptimize.environment);

                StringPair sdkClient = new StringPair(AppEnvironment.getDeviceModelName(), AppEnvironment.getSdkVersion());

                ApptimizeHttpClient httpClient = new ApptimizeHttpClient(configManagerConfig, new SecureRandom(),sdkClient,appSecret,
                        Apptimize.environment,Apptimize.connectivity);

                // Developer mode needs neither the debug flag nor the options to disable it, plus
                // one true check; since && and || short-circuit, none of the three checks runs
                // when disabled, and verifyKey, which takes the HTTP client, runs only if the
                // properties flag and debuggable check are both false.
                boolean developerMode =
                        (DebugFlags.developerModeDisabled == false) && options.isDeveloperModeDisabled() == false &&
                                (ApptimizeBridge.isEnabled(this.configurableProperties) ||
                                        AppEnvironment.isDebuggable(context,Apptimize.environment) ||
                                        AppEnvironment.verifyKey(context, appSecret, pairingInfo, httpClient,Apptimize.environment));

                // Four cases: no external activity with multiprocess on logs a warning; an
                // external activity with multiprocess on logs info, and with it off logs an error
                // and reports MULTIPROCESS_MODE_NOT_ENABLED; no external activity with
                // multiprocess off does nothing.
                if (!AppEnvironment.hasExternalActivity(context)) {
                    if (options.isMultiprocessModeEnabled()) {
                        Logger.warn(Apptimize.TAG, strings[0]);
                    }
                } else {
                    if (options.isMultiprocessModeEnabled()) {
                        Logger.info(Apptimize.TAG, strings[5]);
                    } else {
                        Logger.error(Apptimize.TAG, strings[11]);
                        Apptimize.environment.getErrorReporter().report(ErrorCode.MULTIPROCESS_MODE_NOT_ENABLED);
                    }
                }

                ResultsCollector configManager = new ResultsCollector(db, Apptimize.environment);

                ScopedAttributeStore experimentStore = new ScopedAttributeStore(db, Apptimize.environment);

                ExposureStore exposureStore = new ExposureStore(db, Apptimize.environment);

                // The recorder gets the experiment and exposure stores built just above and a
                // build task on the scheduled executor; it is initialized right away but started
                // only near the end, once everything else is wired.
                EventRecorder eventRecorder = new EventRecorder(db, experimentStore, exposureStore,
                        Apptimize.pendingBuilders, Apptimize.environment, ScheduledBuildTask.create(db, Apptimize.environment, AsyncExecutors.scheduledExecutor),
                        new ExecutorWrapper(AsyncExecutors.singleThreadExecutor));
                eventRecorder.initialize();

                EnrollmentStore codeBlockStore = new EnrollmentStore(db, Apptimize.environment);

                StateHolder stateHolder = new StateHolder(db, Apptimize.environment, false);

                StateStore stateStore = new StateStore(db, Apptimize.environment);

                ActivityHooks activityHooks = new ActivityHooks();

                ImageCache imageCache = new ImageCache(context, activityHooks, AsyncExecutors.threadPoolExecutor,
                                                       Apptimize.connectivity, Apptimize.environment);

                CategorySource settingsSource = new CategorySource(db, Apptimize.environment,
                                                                   httpClient, activityHooks,
                                                                   AsyncExecutors.threadPoolExecutor);

                Processor preprocessor;
                // When hooks are unavailable a NoOpProcessor replaces the image cache as the
                // engine's preprocessor, though the cache is still built because the view tracker
                // receives it.
                if (Apptimize.hooksUnavailable()) {
                    preprocessor = new NoOpProcessor();
                } else {
                    preprocessor = imageCache;
                }

                // This single SessionInfo, carrying the override from the properties, is shared by
                // the uploader, the engine and the metadata fetcher.
                SessionInfo sessionInfo = new SessionInfo(Apptimize.environment,ApptimizeBridge.getOverride(configurableProperties));
                EventUploader eventTracker = new EventUploader(appSecret, deviceId, httpClient,
                        sessionInfo,
                        configurableProperties, Apptimize.environment);

                // The engine receives the application context from
                // context.getApplicationContext(), while ImageCache, ProfileStore, the databases
                // and the checker got the context as passed in.
                final ExperimentEngine experimentManager = new ExperimentEngine(
                        stateHolder,
                        eventRecorder,
                        exposureStore,
                        configManager,
                        experimentStore,
                        stateStore,
                        settingsSource,
                        codeBlockStore,
                        Apptimize.runListener,
                        Apptimize.processedListeners,
                        ProfileStore.create(context, Apptimize.environment),
                        appSecret,
                        deviceId,
                        Apptimize.pendingUserAttributes,
                        Apptimize.pendingCustomAttributes,
                        db,
                        sdkInternalDb,
                        preprocessor,
                        eventTracker,
                        context.getApplicationContext(),
                        Apptimize.environment,
                        sessionInfo,
                        options.isExplicitEnablingRequired(),
                        options.isThirdPartyEventExportingEnabled());
                // The static pending user attributes are cleared only after the engine has
                // received them; the pending custom attributes are left as they are.
                Apptimize.pendingUserAttributes = null;

                // The error reporter gets the engine before the metadata fetcher and the hub are
                // created.
                Apptimize.environment.getErrorReporter().setExperimentManager(experimentManager);

                // The fetcher is stored in a static field because the hub built below reads it
                // from that field.
                Apptimize.metadataFetcher = MetadataFetcher.create(
                    httpClient,
                    experimentManager,
                    configurableProperties,
                    Apptimize.metadataLatch,
                    Apptimize.sessionLogger,
                    Apptimize.userIdSupplier,
                    sessionInfo,
                    Apptimize.environment,
                    developerMode);

                // Stays null unless developer mode is on; each later method call on it is guarded
                // by a null check, while the bridge and view tracker may receive null.
                EventHub actionsContext = null;

                if (developerMode) {
                    // The name comes from the options and device id and is inserted into the
                    // table's format pattern for the log line.
                    String name = AppEnvironment.getDeviceName(options,deviceId);
                    Logger.info(Apptimize.TAG, String.format(strings[4], name));

                    Logger.debug(Apptimize.TAG,strings[9] + actionEndpointBase);

                    DashboardConnection dispatcher = new DashboardConnection(actionEndpointBase, new DashboardCommandRelay(this),Apptimize.environment, context);

                    actionsContext = new EventHub(
                            appSecret,
                            deviceId,
                            name,
                            dispatcher,
                            experimentManager,
                            Apptimize.metadataFetcher,
                            Apptimize.environment,
                            Apptimize.connectivity.isOffline()
                    );

                    // The same case that logged an error and was reported above, an external
                    // activity without multiprocess mode, is also sent to the dashboard hub.
                    if (AppEnvironment.hasExternalActivity(context) && !options.isMultiprocessModeEnabled()) {
                        actionsContext.sendError(strings[8]);
                    }
                } else {
                    Logger.info(Apptimize.TAG, strings[2]);
                }

                // The bridge is stored in the static field that Controller.create reads near the
                // end of run.
                Apptimize.engine = new ApptimizeBridge(
                        experimentManager,
                        actionsContext,
                        Apptimize.environment,
                        context,
                        appSecret,
                        db,
                        sdkInternalDb,
                        options,
                        configurableProperties);

                // Without the native loader no view tracker exists and any hub gets an
                // UnsupportedCommandHandler; otherwise a non-null lifecycle tracker is attached to
                // the hub and the engine before the view tracker is built.
                if (!NativeLoader.isAvailable()) {
                    Apptimize.viewTracker = null;

                    if (actionsContext != null) {
                        actionsContext.setHandler(new UnsupportedCommandHandler(actionsContext, context));
                    }
                } else {
                    if (Apptimize.lifecycleTracker != null) {
                        if (actionsContext != null) {
                            actionsContext.attachListener(Apptimize.lifecycleTracker);
                        }
                        experimentManager.attachRecorder(Apptimize.lifecycleTracker);
                    }
                    Apptimize.viewTracker = new ActivityViewTracker(
                                context.getClassLoader(),
                                Apptimize.foregroundTracker,
                                actionsContext,
                                Apptimize.environment,
                                experimentManager,
                                activityHooks,
                                imageCache,
                                options.isExplicitEnablingRequired());
                }

                // The refresh is requested only after the bridge and the view tracker, or its
                // null, are in place.
                if (actionsContext != null) {
                    actionsContext.requestRefresh();
                }
                session.end();
                // applyDisable runs only when the session logger reports pending, after the
                // session has ended and before the controller is created.
                if (Apptimize.sessionLogger.isPending()) {
                    Apptimize.applyDisable();
                }
                Apptimize.controller = Controller.create(context, Apptimize.engine);
                // Import starts only when the options enable it, immediately after the controller
                // exists.
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.controller.startImport();
                }
                eventRecorder.start();
                // The INITIALIZED lifecycle event is logged after the recorder starts and carries
                // the app secret under a key from the table.
                experimentManager.logEvent(LifecycleEventNames.INITIALIZED, EventPayload.LIFECYCLE, Collections.<String, Object>singletonMap(strings[6], appSecret));
                // Completing the session logger is the final step, still under the lock.
                Apptimize.sessionLogger.complete(Apptimize.environment);
            }
        } catch (ConfigException e) {
            // The catch lies outside the synchronized block, so the lock is already released when
            // System.exit(0) ends the process and nothing after the failing step is set up.
            Log.e(Apptimize.TAG, strings[10], e);
            System.exit(0);
        }
    }

    // Decodes the obfuscated string table.
    static {
        // Builds the table by XOR-ing each character of each entry with a key picked by its
        // position modulo 5, so positions 0, 5 and 10 share one key and position 7 uses the case 2
        // key; applying the same XOR again restores the input.
        String[] aunscramble = new String[12];
        String[] scrambled = {"", "", "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < scrambled.length; index++) {
            char[] arr = scrambled[index].toCharArray();
            for (int i = 0; i < arr.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 61;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 1;
                        break;
                }
                arr[i] = (char) (arr[i] ^ key);
            }
            // Each result is interned, and the final field is assigned only after all twelve
            // entries are filled.
            aunscramble[index] = new String(arr).intern();
        }
        strings = aunscramble;
    }
}
