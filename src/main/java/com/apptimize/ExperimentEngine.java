/*
 * Coordinates the SDK's experiment state. It keeps the enrolled test ids and the scoped
 * attributes, and hands refreshes, event sends and state changes to a RequestEngine built in the
 * constructor. Public calls take this object's lock and return early once shutdownFlag is set.
 * They turn user actions (enrolling, activating, values, metrics, logged events) into updates of
 * the ResultsCollector and EventRecorder, and each sets the EventUploader timer. Refreshes run
 * through refreshExperimentsThen with a completion task. Uploads copy state under the lock and
 * send it outside.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentEngine {
    final EventRecorder eventQueue;
    private final StateHolder configSource;
    final EventUploader refresher;
    final ResultsCollector metricsTracker;
    private final ScopedAttributeStore scopedAttributes;
    private final StateStore featureToggles;
    private final ExposureStore flagStore;
    private final EnrollmentStore variantStore;
    private final AttributeStore attributeSource;
    private final RequestEngine requestEngine;
    private final CategorySource categoryStore;
    private final String label;
    private final boolean hooksEnabled;
    private Apptimize.OnExperimentRunListener runListener;
    private SessionInfo sessionInfo;
    private Environment deviceConfig;
    final boolean debugEnabled;

    /**
     * Copy-on-write lists let listeners be added or removed while another thread iterates them
     * without the engine lock.
     */
    List<EnrollListener> enrollListeners = new CopyOnWriteArrayList<EnrollListener>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners =
        new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();

    /**
     * Iterated by notifyEnrolled, which getTestValue and activateTest call after leaving the lock.
     */
    private List<ExperimentObserver> observers =
            new CopyOnWriteArrayList<ExperimentObserver>();

    private ApptimizeLogger pendingCounter;

    /**
     * Changed only in adjustPendingCount, and only when the service-process option is on.
     * Returning to zero triggers the request engine's state change.
     */
    private int refCount = 0;

    /**
     * Set once on shutdown and never cleared.
     */
    volatile boolean shutdownFlag = false;

    private final ConfigStore configStore;
    private final ExecutorWrapper scheduler;

    /**
     * Test ids already activated.
     */
    private final Set<Long> activeTestIds = new HashSet<>();

    /**
     * Test ids kept with the stored metadata.
     */
    private final Set<Long> enrolledTestIds;

    private final Context context;

    /**
     * Both stay null unless loadHooks finds the class and both methods; notifyHooks does nothing
     * while either is null.
     */
    private Method trackMethod = null;
    private Method identifyMethod = null;

    public ExperimentEngine(
        StateHolder minimalSource,
        EventRecorder eventRecorder,
        ExposureStore flagsRecorder,
        ResultsCollector metricsRecorder,
        ScopedAttributeStore attributeManager,
        StateStore featureTracker,
        CategorySource categoryTracker,
        EnrollmentStore variantOperations,
        Apptimize.OnExperimentRunListener userRunListener,
        List<Apptimize.OnExperimentsProcessedListener> processedListeners,
        AttributeStore userAttributes,
        String appKey,
        String instanceLabel,
        Map<String, Object> defaultAttributes,
        Map<String, Object> customAttributes,
        HandleProvider initialTests,
        HandleProvider currentTests,
        Processor optimizer,
        EventUploader refresher,
        Context androidContext,
        Environment environmentConfig,
        SessionInfo sessionInfo,
        boolean shouldLogAPICalls, boolean hooksEnabled
    ) {
        // Every field is set before the steps below that use this engine: the hook binder, the
        // snapshot source and the request engine.
        configStore = environmentConfig.getConfigStore();
        this.configSource = minimalSource;
        this.eventQueue = eventRecorder;
        this.flagStore = flagsRecorder;
        this.metricsTracker = metricsRecorder;
        this.scopedAttributes = attributeManager;
        this.featureToggles = featureTracker;
        this.categoryStore = categoryTracker;
        this.variantStore = variantOperations;
        this.attributeSource = userAttributes;
        this.label = instanceLabel;
        this.refresher = refresher;
        this.context = androidContext;
        this.deviceConfig = environmentConfig;
        this.runListener = userRunListener;
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.debugEnabled = shouldLogAPICalls;

        this.sessionInfo = sessionInfo;
        this.hooksEnabled = hooksEnabled;
        // A single-thread executor, so deferred events and run-listener callbacks run one at a
        // time in the order submitted.
        scheduler = new ExecutorWrapper(AsyncExecutors.singleThreadExecutor);

        loadHooks();

        try {
            pendingCounter = new HookBinder(this)
                .addMethod(strings[41], ExperimentEngine.class.getDeclaredMethod("", Integer.class))
                .build(environmentConfig.getOptions());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[42], e);
        }

        // The category tracker reads engine snapshots through this source.
        categoryTracker.setSessionProvider(new EngineSnapshotSource(this));

        // The processors are passed to the RequestEngine in this order: config version, then the
        // category provider, then the optimizer.
        List providers = new ArrayList<>();
        providers.add(new ConfigVersionProcessor(sessionInfo));
        providers.add(categoryTracker.getProvider());
        providers.add(optimizer);
        this.requestEngine = new RequestEngine(
                minimalSource,
                initialTests,
                currentTests,
                providers,
                this,
                sessionInfo,
                featureTracker,
                instanceLabel,
                appKey,
                environmentConfig,
                categoryTracker.getCategoryConfig()
        );

        // Attached before the first refresh below. The uploader's scheduleIn does nothing until an
        // engine is attached.
        this.refresher.attach(this);

        requestEngine.addListener(new ProcessedNotifier(this));

        ExperimentState minimal = minimalSource.getState();

        // With stored state the enrolled ids come from it; otherwise the engine starts with an
        // empty set.
        if (minimal != null) {
            this.enrolledTestIds = minimal.getTestIds();
            Logger.info(TAG, strings[43] + enrolledTestIds.toString());
            if (BuildFlags.debug) {
                Logger.verbose = !Logger.verbose;
            }
        } else {
            this.enrolledTestIds = new HashSet<>();
        }

        // The crash check and the first refresh come last, because the refresh uses requestEngine
        // and enrolledTestIds, which are both set above.
        reportCrash();

        refreshExperiments(defaultAttributes, customAttributes);
    }

    /**
     * Refresh experiments with the given attribute values.
     *
     * @param defaultAttributes new values for default attributes
     * @param customAttributes new values for custom attributes
     */
    private synchronized void refreshExperiments(
        final Map<String, Object> defaultAttributes,
        final Map<String, Object> customAttributes
    ) {
        refreshExperimentsThen(
                defaultAttributes, customAttributes, new RefreshRunnable(this));
    }

    private synchronized void refreshExperimentsThen(
            final Map<String,Object> defaultAttributes,
            final Map<String,Object> customAttributes,
            Runnable onComplete
    ) {
        // The non-short-circuit | makes both scopes always update. With || a true from DEFAULT
        // would skip the USER update.
        boolean mayHaveChanged = scopedAttributes.setAttributes(
            AttributeScope.DEFAULT,
            defaultAttributes
        ) | scopedAttributes.setAttributes(
            AttributeScope.USER,
            customAttributes
        );

        // The payload is taken once, before the refresh. The same object goes to the request
        // engine and to the completion task.
        RefreshResult payload = metricsTracker.getPayload();

        // The request engine gets the current enrolled ids and a fresh snapshot.
        // AttributesUpdateTask receives the changed flag, the payload and onComplete to carry on
        // after the update.
        requestEngine.applyUpdate(payload, enrolledTestIds, createSnapshot(),
                new AttributesUpdateTask(
                        this, mayHaveChanged, payload, onComplete));
    }

    /**
     * Handle state after refreshing experiments.
     *
     * @param mayHaveChanged true if attributes have changed, false otherwise
     * @param payload payload taken before the refresh
     */
    private synchronized void handleRefreshResult(
        boolean mayHaveChanged, RefreshResult payload
    ) {

        Logger.debug(TAG, strings[39]);

        final SyncSnapshot experimentStore = getExperimentStore();
        // The store is null before the first sync; the variant store is then left as it is.
        if (experimentStore != null) {
            variantStore.update(experimentStore);
        }

        if (mayHaveChanged) {
            // The attributes event is queued with the enrolled ids as the request engine now
            // reports them.
            eventQueue.markAttributesChanged(getEnrolledIds());
        }

        // Request a new-user event when the payload is newer than the stored
        // time or the queue reports pending events.
        long lastUpload = metricsTracker.getTimestamp();
        if (payload.getTimestamp() > lastUpload || eventQueue.hasPendingEvents()) {
            refresher.sendNewUser();
        }
    }

    /**
     * Send the given event through the sync manager, unless shut down.
     *
     * @param v config record of interest
     * @param event event type
     * @param value event value
     * @param isPrimitiveValue whether the value is primitive
     */
    synchronized void sendEventWithFlag(final ConfigRecord v, final String event,
                                               final String value,
                                               boolean isPrimitiveValue) {

        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        // The request engine decides whether to queue or apply the event. It works on the payload,
        // the ids and a snapshot as of this call.
        requestEngine.queueOrApply(
                v,
                event,
                value,
                isPrimitiveValue,
                metricsTracker.getPayload(),
                enrolledTestIds,
                createSnapshot()
        );
    }

    void queueEvent(
        final ConfigRecord v,
        final String event,
        final String value,
        final boolean isPrimitiveValue
    ) {
        // Takes no lock here. DeferredEvent runs later on the single scheduler thread, so queued
        // events keep their order.
        scheduler.execute(new DeferredEvent(
            this,
            v,
            event,
            value, isPrimitiveValue));
    }

    static final String TAG = ExperimentEngine.class.getSimpleName();

    public synchronized void trackEvent(final ConfigRecord v,
                                        final String event,
                                        final String value) {
        if (shutdownFlag) return;

        requestEngine.enqueueEvent(v, event, value,
                metricsTracker.getPayload(), enrolledTestIds, createSnapshot());
    }

    public synchronized void trackEventRecord(final ConfigRecord v)
    {
        if (shutdownFlag) return;

        requestEngine.resetAndSend(v);
    }

    public synchronized void flushEvents() {
        if (shutdownFlag) return;

        requestEngine.restoreLive();
    }

    synchronized void applyRefreshResult(
        boolean mayHaveChanged,
        RefreshResult payload
    ) {
        // Clearing lets enrollTest and activateTest record impressions again under the refreshed
        // config.
        activeTestIds.clear();

        // -1 when attributes may have changed. Otherwise the current config's version is sent, or
        // 0 when there is no config.
        if (mayHaveChanged) {
            eventQueue.initUser(-1, getEnrolledIds());
        } else {
            int configVersion = getLatestConfig() != null ? getLatestConfig().getConfig().getVersion() : 0;

            eventQueue.initUser(configVersion, getEnrolledIds());
        }
        variantStore.update(getExperimentStore());

        metricsTracker.restore(payload.getValues(), payload.getMetrics());

        Map attributes;

        // If the attribute source throws, an empty map is used, so the rest of the refresh
        // handling still runs.
        try {
            attributes = attributeSource.asMap();
        } catch (RuntimeException e) {
            Logger.warn(TAG, strings[40], e);

            attributes = new HashMap<>();
        }

        // A changed user scope queues a separate attributes event after the initUser event above.
        if (scopedAttributes.setAttributes(AttributeScope.USER, attributes)) {
            eventQueue.markAttributesChanged(getEnrolledIds());
        }

        // Sets the upload timer, then submits a sync task and an upload task to the shared pool.
        // Both calls return without waiting.
        refresher.schedule();

        scheduleSync();
        scheduleUpload();
    }

    final synchronized void scheduleSync() {
        AsyncExecutors.threadPoolExecutor.submit(new SyncTask(this));
    }

    final synchronized void scheduleUpload() {
        AsyncExecutors.threadPoolExecutor.submit(new UploadTask(this));
    }

    final synchronized ExperimentSnapshot createSnapshot() {
        // The version is 0 when no config is current. The snapshot bundles the attributes,
        // toggles, exposures, categories and session data as they are now.
        int configVersion;

        if (getLatestConfig() != null) {
            configVersion = getLatestConfig().getConfig().getVersion();
        } else {
            configVersion = 0;
        }

        return new ExperimentSnapshot(
                attributeSource,
                getCustomAttributes(),
                getDefaultAttributes(),
                getFeatureToggles(),
                getExperimentsList(),
                getCategories(),
                sessionInfo.getSessionData(),
                configVersion);
    }

    /**
     * Add the test id, refresh experiments and save the test ids.
     *
     * @param testId test id to add
     */
    public synchronized void addTestId(final Long testId) {
        if (shutdownFlag) return;

        // The set is changed first, then a refresh with empty attribute maps runs, then saveState
        // writes the set into stored state.
        enrolledTestIds.add(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        this.saveState();
    }

    /**
     * Remove the given test id, refresh experiments and save the test ids.
     *
     * @param testId test id to remove
     */
    public synchronized void removeTestId(final Long testId) {
        if (shutdownFlag) return;

        enrolledTestIds.remove(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        this.saveState();
    }

    /**
     * Remove all test ids.
     */
    public synchronized void clearTestIds() {
        if (shutdownFlag) return;

        enrolledTestIds.clear();
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        this.saveState();
    }

    /**
     * Add a listener for enroll events.
     *
     * @param listener EnrollListener to add
     */
    public synchronized void addEnrollListener(EnrollListener listener) {
        enrollListeners.add(listener);
    }

    public synchronized void addObserver(ExperimentObserver observer) {
        observers.add(observer);
    }

    /**
     * Store the test ids with the saved metadata.
     */
    public synchronized void saveState() {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        ExperimentState minimal = configSource.getState();
        if (minimal == null) {
            Logger.warn(TAG, strings[52]);
            return;
        }

        // withTestIds gives a state carrying these ids, which replaces the stored one. With no
        // stored state nothing is saved.
        ExperimentState updated = minimal.withTestIds(enrolledTestIds);
        configSource.setState(updated);
    }

    /**
     * Replace the stored test ids with the config store's reset value.
     */
    public synchronized void resetUser() {

        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        ExperimentState minimal = configSource.getState();
        if (minimal == null) {
            Logger.warn(TAG, strings[9]);
            return;
        }

        // The stored ids become the config store's reset ids.
        ExperimentState updated = minimal.withTestIds(configStore.getResetTestIds());
        configSource.setState(updated);
    }

    /**
     * @return the stored metadata's timestamp, or null if none is stored
     */
    public synchronized Long getConfigTimestamp() {
        ExperimentState minimal = configSource.getState();
        // Null when no state has been stored yet.
        if (minimal != null) {
            return minimal.getTimestamp();
        } else {
            return null;
        }
    }

    /**
     * Increase or decrease the reference counter. When the counter hits zero,
     * the sync manager handles the state change.
     *
     * @param count How much to change the reference count
     */
    void adjustPendingCount(Integer count)
    {
        Logger.trace(TAG, strings[2] + count);

        // Without the enabled option the change is only logged.
        if (!deviceConfig.getOptions().checkIsServiceProcess()) {
            pendingCounter.log(strings[0], count);
            return;
        }

        // Example: calls with +1, +1, -1, -1 reach zero on the fourth, which hands the state
        // change to the request engine.
        refCount += count;

        Logger.trace(TAG, strings[1] + refCount);

        // Any non-zero total returns here, negative totals included.
        if (refCount != 0)
            return;

        // The engine lock is taken only for the state change, not for updating the counter.
        synchronized (this) {
            requestEngine.handleStateChange();
        }
    }

    /**
     * Attach a listener hook to the given host.
     *
     * @param recorder host to attach to
     */
    public void attachRecorder(ActivityCallbackRegistry recorder) {
        // The callback registered here holds this engine.
        recorder.addCallback(new ForegroundTimeCallback(this));
    }

    /**
     * Pass the given events to the event queue.
     *
     * @param events event list
     */
    public void enqueueEvents(List<AttributeMap> events) {
        if (shutdownFlag) return;

        // No engine lock is taken; EventRecorder synchronizes its own lists.
        eventQueue.enqueue(events);
    }

    /**
     * Remove the given events from the event queue.
     *
     * @param events event list
     */
    public void dequeueEvents(List<AttributeMap> events) {
        if (shutdownFlag) return;

        eventQueue.dequeue(events);
    }

    /**
     * Return the test value for the given variable name,
     * or null if no such variable exists.
     *
     * @return ExperimentValue object, or null if no such variable exists
     */
    public ExperimentValue getTestValue(final String variableName) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return null;
        }

        // Declared outside the try so that the finally block can see an id found inside the lock.
        Long testId = null;

        try {
            synchronized (this) {
                final SyncSnapshot experimentStore = getExperimentStore();
                if (experimentStore == null) {
                    return null;
                }

                // See if the test is running.
                testId = experimentStore.getTestIds().get(variableName);

                // A running value comes first, then the default value; with neither the result is
                // null.
                final ExperimentValue runningValue = experimentStore.getRunningValues().get(variableName);
                if (runningValue != null) {
                    return runningValue;
                }

                // Otherwise fall back to the default value, if any.
                final ExperimentValue defaultValue = experimentStore.getDefaultValues().get(variableName);
                if (defaultValue != null) {
                    if (defaultValue instanceof CodeBlockValue) {
                        // The two notices differ only in whether the default value is a
                        // CodeBlockValue.
                        Logger.notice(TAG, strings[10]
                                + NameFormat.quote(variableName)
                                + strings[12]);
                    } else {
                        Logger.notice(TAG, strings[11]
                                + NameFormat.quote(variableName)
                                + strings[13]);
                    }
                }

                return defaultValue;
            }
        }
        finally {
            // Notify test enrollment, if applicable, on every exit path.
            if (testId != null) {
                notifyEnrolled(testId.longValue());
            }
        }
    }

    /**
     * Notify observers of test enrollment.
     *
     * @param testId test id of interest
     */
    private void notifyEnrolled(final long testId) {
        for (ExperimentObserver observer : observers) {
            observer.onEnrolled(testId);

            if (BuildFlags.debug) break;
        }
    }

    /**
     * Notify observers of event tracking.
     *
     * @param event event name
     * @param type event type
     * @param args event-specific parameters
     */
    private void notifyEvent(
        String event, EventPayload type, Map<String, Object> args
    ) {
        for (ExperimentObserver observer : observers) {
            observer.onEvent(event, type, args);

            if (BuildFlags.debug) break;
        }
    }

    /**
     * Notify {@link #runListener}, if applicable, of a running test.
     *
     * @param testId test id of interest
     * @param firstTime whether this is the first run
     */
    private synchronized void notifyRunListener(Long testId, boolean firstTime) {
        SyncSnapshot experimentStore = getExperimentStore();

        if (experimentStore == null) {
            return;
        }

        // Only ConfigRecord configs can map a test id to a variant; for any other config nothing
        // happens.
        ConfigPayload metadata = experimentStore.getState().getConfig();
        if (metadata instanceof ConfigRecord) {
            final Variant v = ((ConfigRecord)metadata).getVariant(testId.longValue());

            // Hooks run only on the first run, and only when the test id maps to a variant.
            if (firstTime && v != null) {
               notifyHooks(v);
            }

            if (runListener == null || v == null) {
                return;
            }

            // Deliver the callback on the scheduler thread.
            scheduler.execute(new RunNotifyTask(this, v, firstTime));
        }
    }

    void fireRunListener(Variant v, boolean firstTime) {
        Apptimize.OnExperimentRunListener listener;
        // The listener is read under the lock and called outside it, so the listener may call back
        // into the engine.
        synchronized (this) {
            listener = runListener;
        }
        if (listener != null) {
            listener.onExperimentRun(
                    v.getExperimentName(), v.getVariantName(), firstTime);
        }
    }

    /**
     * Enroll the running test for the given variable name.
     *
     * @param name variable name
     */
    public synchronized void enrollTest(final String name) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        final SyncSnapshot experimentStore = getExperimentStore();
        if (experimentStore == null) {
            return;
        }

        // The name maps to a test id through the store; an unknown name does nothing.
        final Long testId = experimentStore.getTestIds().get(name);
        if (testId == null) {
            return;
        }

        // Enrollment counts only when a running value exists. A name served only by its default
        // value is not enrolled.
        if (experimentStore.getRunningValues().containsKey(name)) {
            boolean firstTime = variantStore.markEnrolled(testId.longValue());

            notifyRunListener(testId, firstTime);

            // add returns true only once per refresh. Example: two enrollTest calls for one name
            // record one impression, and the second call only notifies the run listener.
            if (activeTestIds.add(testId)) {
                metricsTracker.recordImpression(testId.longValue());

                eventQueue.recordImpression(testId.longValue());

                refresher.schedule();
            }
        }
    }

    public void activateTest(long testId) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        // The decision and the recording run in two separate lock sections. notifyEnrolled runs
        // after both, outside the lock.
        boolean shouldActivate = false;

        synchronized (this) {
            // For a test already active that the user is enrolled in, only the run listener is
            // told, with firstTime false.
            if (activeTestIds.add(testId)) {
                shouldActivate = true;
            } else {
                if (getEnrolledIds().contains(testId)) {
                    notifyRunListener(testId, false);
                }
            }
        }

        if (shouldActivate) {
            try {
                synchronized (this) {
                    metricsTracker.recordImpression(testId);

                    // On first activation the metrics impression is always recorded. The queued
                    // impression, enrollment mark and listener call need the test to be among the
                    // enrolled ids.
                    if (getEnrolledIds().contains(testId)) {
                        eventQueue.recordImpression(testId);

                        boolean firstTime = variantStore.markEnrolled(testId);
                        notifyRunListener(testId, firstTime);
                    }

                    refresher.schedule();
                }
            }
            finally {
                notifyEnrolled(testId);
            }
        }
    }

    /**
     * Records a value.
     *
     * @param eventName name to collect data for
     * @param eventValue value to log
     */
    public void recordValue(String eventName, double eventValue) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        synchronized (this) {
            metricsTracker.recordValue(eventName, eventValue);

            Map<String, Object> args = new HashMap<String, Object>();
            // The value goes both to the metrics collector and, under a table key, into the queued
            // event's arguments.
            args.put(strings[50], eventValue);

            eventQueue.recordEvent(eventName, EventPayload.METRIC, args);
            notifyEvent(eventName, EventPayload.METRIC, args);
            refresher.schedule();
        }
    }

    /**
     * Records one occurrence of an event.
     *
     * @param eventName name to collect data for
     */
    public void countEvent(String eventName) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        synchronized (this) {
            // Counts as a value of 1.0. The queued event has no arguments.
            metricsTracker.recordValue(eventName, 1.0);

            Map<String, Object> args = new HashMap<String, Object>();

            eventQueue.recordEvent(eventName, EventPayload.METRIC, args);
            notifyEvent(eventName, EventPayload.METRIC, args);
            refresher.schedule();
        }
    }

    public void logEvent(final String eventName, EventPayload eventType, Map<String, Object> args) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        if (eventName == null) {
            // Thrown after the shutdown check, so a null name after shutdown returns without an
            // exception.
            throw new NullPointerException(strings[20]);
        }

        // Observers are told before the lock is taken, and before the event is recorded.
        notifyEvent(eventName, eventType, args);

        synchronized (this) {
            // INTERNAL and LIFECYCLE events are queued but not counted. Other types add 1.0 under
            // the type's prefix plus the built name.
            if (eventType != EventPayload.INTERNAL && eventType != EventPayload.LIFECYCLE) {
                metricsTracker.recordValue(eventType.getV3Prefix() + buildEventName(eventName, eventType, args), 1.0);
            }

            eventQueue.recordEvent(eventName, eventType, args);
            refresher.schedule();
        }
    }

    /**
     * Build up an event name based off the bundle of dynamic attributes for our special log events.
     */
    private static String buildEventName(final String eventName, final EventPayload eventType,
                                  final Map<String, Object> args) {
        // Only VIEW and ACTION events get a built name; every other type keeps eventName as it is.
        if (eventType != EventPayload.VIEW && eventType != EventPayload.ACTION) {
            return eventName;
        }

        // The name joins argument values picked by table keys, with table separators between
        // parts. Which parts appear depends on which keys args contains, and with none of them
        // present the result is empty.
        String retval = "";

        if (args.containsKey(strings[28])) {
            retval += args.get(strings[31]);
        }

        if (strings[22].equals(args.get(strings[29]))) {
            if (args.containsKey(strings[34])) {
                if (retval.length() > 0) {
                    retval += strings[23];
                }

                retval += args.get(strings[30]);
            }
        } else if (strings[24].equals(args.get(strings[21])) &&
                args.containsKey(strings[32])) {

            if (retval.length() > 0) {
                retval += strings[26];
            }

            retval += args.get(strings[35]);
        }

        if (args.containsKey(strings[33])) {
            if (retval.length() > 0) {
                retval = retval + strings[25] + args.get(strings[27]) + "";
            } else {
                retval += args.get(strings[36]);
            }
        }

        return retval;
    }

    /**
     * Logs a new event together with attributes to be added to the event data.
     *
     * @param event event name
     * @param attributes the attributes associated with an event
     */
    public void logEventWithAttributes(final String event, final Map<String, Object> attributes) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        synchronized (this) {
            // Only queued, with no metrics update and no observer notice.
            eventQueue.recordEventWithAttributes(event, attributes);
            refresher.schedule();
        }
    }

    /**
     * Records one occurrence of an event.
     *
     * @param eventName name to collect data for
     */
    public void logEventName(final String eventName) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        // Observers are told before the lock is taken.
        notifyEvent(eventName, EventPayload.METRIC, args);

        synchronized (this) {
            metricsTracker.recordValue(eventName, 1.0);
            eventQueue.recordEvent(eventName, EventPayload.METRIC, args);
            refresher.schedule();
        }
    }

    /**
     * Records a metric.
     *
     * @param eventName name to collect data for
     * @param eventValue value to log
     */
    public void recordMetric(final String eventName, final double eventValue) {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        synchronized (this) {
            // Goes to recordMetric rather than recordValue. The queued event carries the value
            // under a table key.
            metricsTracker.recordMetric(eventName, eventValue);

            Map<String,Object> args = new HashMap<String,Object>();
            args.put(strings[51], eventValue);

            eventQueue.recordEvent(eventName, EventPayload.METRIC, args);
            notifyEvent(eventName, EventPayload.METRIC, args);

            refresher.schedule();
        }
    }

    /**
     * Force an upload of all events in the queue.
     */
    public void uploadEvents() {
        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        final ExperimentState userData;
        final Map defaultAttributes;
        final Map customAttributes;
        final RefreshResult payload;
        final long dateAttributesListed;
        final List allEvents;
        final List allUserData;

        // Copy the state while holding the lock; the upload runs outside it.
        synchronized (this) {
            // With no current config there is nothing to upload.
            userData = requestEngine.getCurrent();
            if (userData == null) {
                Logger.verbose(TAG, strings[37]);
                return;
            }

            payload = metricsTracker.getPayload();

            defaultAttributes = scopedAttributes.getDefaultAttributes();
            customAttributes = scopedAttributes.getCustomAttributes();

            dateAttributesListed = metricsTracker.getTimestamp();

            // getEvents also removes unreadable and expired events from the store. That happens
            // even when the check below then stops the upload.
            allEvents = eventQueue.getEvents();

            List eventParticipants = userData.getConfig().getUserData();
            // The addresses come from the config's getUserData. With none, the upload stops before
            // any network call.
            if (eventParticipants == null || eventParticipants.size() == 0) {
                Logger.verbose(TAG, strings[38]);
                return;
            }
            allUserData = eventParticipants;
        }

        final HttpURLConnection connection = refresher.upload(allUserData,
                userData, payload, defaultAttributes, customAttributes,
                dateAttributesListed,
                allEvents, getExperimentStore());

        // Only after an accepted upload are the metrics marked uploaded and the sent events
        // removed. Events recorded meanwhile remain stored.
        if (connection != null) {
            metricsTracker.onUploaded(payload);
            eventQueue.onUploaded(allEvents, connection);
        }
    }

    /**
     * Shut down {@code ExperimentEngine}.
     */
    public synchronized void shutdown() {
        // The flag is set first, so calls that check it return from now on. The recorder then
        // records run time and stops its queue, and the uploader's timer is cancelled.
        shutdownFlag = true;

        eventQueue.shutdown();
        metricsTracker.shutdown();

        refresher.shutdown();
    }

    /**
     * Return the active tests for the current app state.
     *
     * @return List of active tests
     */
    public synchronized List<ActiveTest> getActiveTests() {
        // An empty new list is returned both after shutdown and before any snapshot exists.
        if (shutdownFlag) {
            return new ArrayList<ActiveTest>();
        }
        SyncSnapshot snapshot = requestEngine.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<ActiveTest>();
        }

        return snapshot.getActiveTests();
    }

    public synchronized ExperimentState getLatestConfig() {
        return requestEngine.getCurrent();
    }

    /**
     * Sets the user attribute to the given value.
     *
     * @param attributeName attribute to set
     * @param attributeValue value to set attribute to
     */
    public synchronized void setAttribute(final String attributeName, final Object attributeValue)
    {
        // Sets the attribute in the DEFAULT scope.
        setAttributeForScope(AttributeScope.DEFAULT, attributeName, attributeValue);
    }

    public synchronized void setAttributeForScope(
            AttributeScope scope,
            final String attributeName,
            final Object attributeValue) {
        // The AttributeSetter is passed as the update map for the single name and value.
        setAttributes(
            scope,
            new AttributeSetter(this, attributeName, attributeValue));
    }

    public synchronized void setAttributes(
        AttributeScope scope,
        Map<String, Object> update) {

        // If we have been shut down, do nothing
        if (shutdownFlag) {
            return;
        }

        final boolean mayHaveChanged = scopedAttributes.setAttributes(
            scope,
            update
        );

        // No refresh runs when the store reports no change.
        if (!mayHaveChanged) {
            return;
        }

        ExperimentState mmd = requestEngine.getCurrent();
        if (mmd == null) {
            return;
        }

        // A refresh runs only when the current config is a ConfigRecord.
        if (!( mmd.getConfig() instanceof ConfigRecord)) {
            return;
        }

        // Empty maps are passed because the scoped store was already updated above; ScopeRefresh
        // carries on after the refresh.
        refreshExperimentsThen(
                Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new ScopeRefresh(this));
    }

    public synchronized void clearScope(AttributeScope scope) {
        if (shutdownFlag) return;
        // The scope is cleared even when no refresh follows below.
        scopedAttributes.clearScope(scope);

        ExperimentState mmd = requestEngine.getCurrent();
        if (mmd == null) return;
        if (!(mmd.getConfig() instanceof ConfigRecord)) return;
        refreshExperimentsThen(
                Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new ScopeClear(this)
        );
    }

    /**
     * If crash data is found, record the crash error code.
     */
    private synchronized void reportCrash() {
        // Only the CRASH_REPORTED code is sent, and only when crash data is found.
        if (CrashFiles.findCrash(context, deviceConfig) != null) {
            deviceConfig.getErrorReporter().report(ErrorCode.CRASH_REPORTED);
        }
    }

    private synchronized void loadHooks() {
        try {
            // The hook class is looked up by name. Its absence is logged as info. A missing method
            // is logged as an error, and the fields then stay null.
            Class<?> hooks = Class.forName(strings[5]);

            trackMethod = hooks.getDeclaredMethod(strings[4], String.class, Map.class);
            identifyMethod = hooks.getDeclaredMethod(strings[3], String.class, String[].class);

            Logger.info(TAG, strings[8]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, strings[6]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[7]);
        }
    }

    public synchronized void notifyHooks(Variant v) {
        // Hooks also need hooksEnabled, which is fixed when the engine is constructed.
        if (trackMethod == null || identifyMethod == null || !hooksEnabled) {
            return;
        }

        try {
            String project = strings[16];
            String testName = v.getExperimentName();
            String variantName = v.getVariantName();

            Map<String, Object> apxData = new HashMap<String, Object>();
            apxData.put(strings[18], v.getExperimentName());
            apxData.put(strings[15], v.getVariantName());
            apxData.put(strings[14], testName + "" + variantName);

            // A null receiver means trackMethod and identifyMethod are called as static methods.
            trackMethod.invoke(null, project, apxData);

            // getTestInfos is synchronized too; this thread already holds the lock, so the call
            // goes straight through.
            Map<String, ApptimizeTestInfo> testInfos = getTestInfos();
            ArrayList<String> participatedVariants = new ArrayList<String>();
            for (String testInfoName : testInfos.keySet()) {
                ApptimizeTestInfo testInfo = testInfos.get(testInfoName);
                if (testInfo.userHasParticipated()) {
                    participatedVariants.add(testInfo.getTestName() + ""
                            + testInfo.getEnrolledVariantName());
                }
                if (BuildFlags.debug) break;
            }

            // Sends each participated test's name joined to its enrolled variant name, as one
            // array.
            identifyMethod.invoke(null, project,
                    participatedVariants.toArray(new String[participatedVariants.size()]));
        } catch (IllegalAccessException e) {
            Logger.error(TAG, strings[17]);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, strings[19]);
        }
    }

    /**
     * Get info for the enrolled tests.
     *
     * @return Map containing test names as keys and ApptimizeTestInfo as values. An empty Map is
     * returned if there is no config.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> result = new HashMap<String, ApptimizeTestInfo>();

        ExperimentState metadata = requestEngine.getCurrent();
        if (metadata == null) return Collections.unmodifiableMap(result);

        ConfigPayload data = metadata.getConfig();
        if (!(data instanceof ConfigRecord)) {
            return Collections.unmodifiableMap(result);
        }
        ConfigRecord config = (ConfigRecord)data;

        // Tests with no recorded enroll time get a null first-participation date.
        Map<Long, Long> enrollTimes = variantStore.getEnrollTimes();

        // The ids come from the request engine's synced keys, not from the enrolledTestIds field.
        for (Long testId : getEnrolledIds()) {

            Variant variant = config.getVariant(testId.longValue());
            if (variant != null) {
                Date firstParticipation = null;
                if (enrollTimes.containsKey(testId)) {
                    firstParticipation = new Date(enrollTimes.get(testId).longValue());
                }

                Date expDate = null;
                if (variant.getTimestamp() != null) {
                    expDate = new Date(variant.getTimestamp().longValue());
                }

                ApptimizeTestInfo testInfo =
                    new ApptimizeTestInfo(variant.getExperimentName(), variant.getExperimentId(), variant.getVariantName(),
                    testId, expDate, firstParticipation, variantStore.hasParticipated(testId.longValue()));
                // The map is keyed by experiment name, so of two tests with the same name the
                // later one wins.
                result.put(variant.getExperimentName(), testInfo);

            } else {
                // An enrolled id with no variant in the config is logged and left out of the
                // result.
                Logger.error(TAG, strings[45] + testId + strings[44]);
            }
            if (BuildFlags.debug) break;
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Get metadata for the variants of the current config.
     *
     * @return Map keyed by variant id with an unmodifiable metadata Map as value.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentMetadata() {

        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>();

        ExperimentState metadata = requestEngine.getCurrent();
        if (metadata == null) return Collections.unmodifiableMap(result);

        ConfigPayload data = metadata.getConfig();
        if (!(data instanceof ConfigRecord)) {
            return Collections.unmodifiableMap(result);
        }
        ConfigRecord config = (ConfigRecord)data;

        for (Variant variant : config.getVariants()) {
            Map<String, Object> v = new HashMap<String, Object>();
            v.put(strings[47], variant.getVariantId());
            v.put(strings[48], variant.getVariantName());
            v.put(strings[46], variant.getExperimentId());
            v.put(strings[49], variant.getExperimentName());
            // The map is keyed by variant id, and each value is a read-only four-entry map.
            result.put(variant.getVariantId(), Collections.unmodifiableMap(v));

            if (BuildFlags.debug) break;
        }

        return Collections.unmodifiableMap(result);
    }

    public String getLabel() {
        return label;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * @return IDs of tests the user is enrolled in.
     */
    final synchronized Set<Long> getEnrolledIds() {
        // The ids come from the request engine, not from enrolledTestIds.
        return requestEngine.getSyncedKeys();
    }

    public synchronized AttributeStore getUserAttributeSource() {
        return attributeSource;
    }

    public synchronized SyncSnapshot getExperimentStore() {
        return requestEngine.getSnapshot();
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(scopedAttributes.getCustomAttributes());
    }

    public synchronized Map<String, Object> getDefaultAttributes() {
        // Returns getAllAttributes, the attributes of every scope.
        return scopedAttributes.getAllAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(
        AttributeKey k
    ) {
        return scopedAttributes.getAttributesForKey(k);
    }

    public synchronized Map<String, Object> getScopeAttributes(
            AttributeScope scope) {
        return scopedAttributes.getAttributesForScope(scope);
    }

    public synchronized Map<String, Boolean> getFeatureToggles() {
        return Collections.unmodifiableMap(featureToggles.getToggles());
    }

    public synchronized Map<String, Set<String>> getCategories() {
        return Collections.unmodifiableMap(categoryStore.getCategories());
    }

    public synchronized List<Map<String, Object>> getExperimentsList() {
        return Collections.unmodifiableList(
            flagStore.getExperiments()
        );
    }

    /**
     * Filled once in the static block below and indexed throughout the class for log text, map
     * keys and reflection names.
     */
    private static final String[] strings;

    /**
     * Decodes the string table: each character is XORed with a five-value key.
     */
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        char[] key = {28, 40, 80, 47, 69};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= key[pos % key.length];
            }
            // Each decoded entry is interned, so equal entries share one instance.
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
    }

}
