/*
 * RequestEngine keeps the experiment state the app currently uses. Incoming configuration records
 * are either applied directly or deferred through a chain of processors. When applied, they are
 * evaluated against targeting state to build variable values, variant choices and active tests,
 * which are stored as a SyncSnapshot. Three state holders are involved: current always points at
 * either live or cached, and while it points at cached, new records are parked in live instead of
 * being applied. Changes are mirrored through a SharedObjectRelay bridge, which is sent a
 * method-name string, the Adler32 version from getVersion and JSON-shaped arguments. Most methods
 * lock on this, so the holder switch, the snapshot and the retry counter change together.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class RequestEngine implements VersionedObject {
    static final String TAG;
    /**
     * Source of options, device detail, executor and error reporter; read on almost every path,
     * never reassigned.
     */
    private final Environment config;
    /**
     * Relay built in the constructor; every invoke call passes a string-table entry and the
     * current version.
     */
    private SharedObjectRelay bridge;
    /**
     * Its holder is read by applyUpdate to rebuild the snapshot when the current payload is not a
     * ConfigRecord.
     */
    private HandleProvider settings;
    private final ExperimentEngine dispatcher;
    private final SessionInfo tracker;
    private final StateStore resolver;
    private final List<Processor> listeners;
    /**
     * Active holder: always the same reference as either live or cached, and the two are told
     * apart by reference in isOverridden.
     */
    StateHolder current;
    /**
     * Holder built from the cold provider; becomes current on override and is cleared in
     * resetAndSend.
     */
    private final StateHolder cached;
    /**
     * Holder passed in as the request state; enqueueEvent writes pending states here while an
     * override is active.
     */
    private final StateHolder live;
    /**
     * Latest synced result, null until saveState, restoreState or applyUpdate assigns it;
     * getVersion and getSyncedKeys fall back to empty sets while it is null.
     */
    private SyncSnapshot snapshot;
    private CategoryAccessor clock;
    private final String appKey;
    private final String userId;
    /**
     * Counts handleStateChange calls made while overridden in the service process; resetAndSend
     * sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * Copy-on-write, so adding an observer never disturbs an iteration over the list that is
     * already in progress.
     */
    List<SyncObserver> observers = new CopyOnWriteArrayList();
    /**
     * Log messages and bridge method names, looked up by fixed index throughout the class.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table, one character per pass, and fills it slot by slot.
    static {
        // Slots fill in a fixed order. With step starting at -1, the first finished string goes
        // through the default branch into slot 0. After that, case k writes slot k+1 and points at
        // slot k+2, and case 16 writes slot 17 and ends the loop.
        String[] table = new String[18];
        String source = "";
        char[] chars = source.toCharArray();
        int length = chars.length;
        int pos = 0;
        int slot = 0;
        int step = -1;
        boolean ready = length > 1;
        String[] target = table;
        decode:
        while (true) {
            if (!ready && pos < length) {
                int mask = 96;
                switch (pos % 5) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 105;
                        break;
                    case 3:
                        mask = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
                ready = true;
            } else {
                // Once pos reaches length the current string is complete; it is interned, stored,
                // and the loop is reset for the next slot.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 2;
                            step = 1;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 1:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 3;
                            step = 2;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 2:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 4;
                            step = 3;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 3:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 5;
                            step = 4;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 4:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 6;
                            step = 5;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 5:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 7;
                            step = 6;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 6:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 8;
                            step = 7;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 7:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 9;
                            step = 8;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 8:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 10;
                            step = 9;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 9:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 11;
                            step = 10;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 10:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 12;
                            step = 11;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 11:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 13;
                            step = 12;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 12:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 14;
                            step = 13;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 13:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 15;
                            step = 14;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 14:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 16;
                            step = 15;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 15:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 17;
                            step = 16;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                        case 16:
                            target[slot] = value;
                            strings = table;
                            // TAG is assigned only after the last slot is stored, so it and
                            // strings are set together at the end of class initialisation.
                            TAG = RequestEngine.class.getSimpleName();
                            break decode;
                        default:
                            target[slot] = value;
                            source = "";
                            target = table;
                            chars = source.toCharArray();
                            slot = 1;
                            step = 0;
                            length = chars.length;
                            pos = 0;
                            ready = length > 1;
                            continue;
                    }
                }
                ready = false;
            }
        }
    }

    /**
     * Both current and live start as requestState, so a new engine is not overridden unless the
     * cold holder already carries a state.
     */
    public RequestEngine(StateHolder requestState, HandleProvider settings, HandleProvider cold, List<Processor> processors, ExperimentEngine dispatcher, SessionInfo storage, StateStore variables, String appKey, String userId, Environment config, CategoryAccessor clock) {
        this.current = requestState;
        this.live = requestState;
        this.settings = settings;
        this.listeners = processors;
        this.dispatcher = dispatcher;
        this.tracker = storage;
        this.resolver = variables;
        this.appKey = appKey;
        this.userId = userId;
        this.config = config;
        this.clock = clock;
        Logger.warn(TAG, strings[9]);
        // The trailing true is passed before the check below, so the cold holder is ready to be
        // inspected immediately.
        this.cached = new StateHolder(cold, config, true);
        // A saved state in the cold holder means an override was active before; current switches
        // to cached and persists it, so isOverridden returns true from the start.
        if (this.cached.getState() != null) {
            this.current = this.cached;
            this.cached.persist();
        }
        try {
            // Registers three bridge entries whose parameter lists are seven arguments (four Maps,
            // two Sets, a List), none, and one Map. These are the same shapes as restoreState,
            // restoreLive and handleConfigMap, whose bridge arguments are built to match.
            this.bridge = new MethodRegistryBuilder(this).addMethod(strings[13], RequestEngine.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addMethod(strings[11], RequestEngine.class.getDeclaredMethod("")).addMethod(strings[10], RequestEngine.class.getDeclaredMethod("", Map.class)).build(config.getOptions());
        } catch (NoSuchMethodException e) {
            // A failed method lookup is logged rather than thrown, so construction still
            // completes.
            Logger.debug(TAG, strings[12], e);
        }
    }

    /**
     * The three VersionedObject lifecycle hooks are empty; work in this class is driven by the
     * public methods below instead.
     */
    @Override // com.apptimize.VersionedObject
    public void start() {
    }

    @Override // com.apptimize.VersionedObject
    public void reset() {
    }

    @Override // com.apptimize.VersionedObject
    public void cancel() {
    }

    // Checksum over the currently synced ids and names.
    @Override // com.apptimize.VersionedObject
    public synchronized long getVersion() {
        // Checksums of the ids and then the names are folded in that order, so the same two sets
        // always yield the same version.
        Adler32 adler = new Adler32();
        Set<Long> tests = new HashSet<>();
        Set<String> vars = new HashSet<>();
        // With no snapshot yet, two empty sets are hashed, so a version is still returned before
        // the first sync.
        if (this.snapshot != null) {
            tests = this.snapshot.getIds();
            vars = this.snapshot.getNames();
        }
        CryptoUtils.updateChecksum(adler, CryptoUtils.checksum(tests));
        CryptoUtils.updateChecksum(adler, CryptoUtils.checksum(vars));
        return adler.getValue();
    }

    /**
     * When no override is active, the record goes through queueOrApply as non-transactional.
     * During an override, a pending state is stored in live only, to be picked up when restoreLive
     * switches back.
     */
    public synchronized void enqueueEvent(ConfigRecord record, String value, String trackingKey, RefreshResult refresh, Set<Long> events, ExperimentSnapshot state) {
        if (!isOverridden()) {
            queueOrApply(record, value, trackingKey, false, refresh, events, state);
            if (!BuildFlags.enabled) {
                return;
            }
        }
        // Built from the engine's user id and device detail id, the same way queueOrApply builds
        // its candidate state.
        ExperimentState pending = new ExperimentState(this.userId, value, trackingKey, this.config.getDetail().getId(), record, events);
        this.live.setState(pending);
    }

    /**
     * Re-applies whatever state the active holder carries, and onComplete is handed to whichever
     * task runs. A ConfigRecord payload is re-evaluated by ResultsApplyTask. Any other payload
     * rebuilds the snapshot from the settings holder and runs ResetCallback. With no state at all,
     * the method only logs and runs onComplete itself.
     */
    public synchronized void applyUpdate(RefreshResult refresh, Set<Long> events, ExperimentSnapshot state, Runnable onComplete) {
        boolean flag = BuildFlags.enabled;
        ExperimentState ers = this.current.getState();
        if (ers != null) {
            ConfigPayload payload = ers.getConfig();
            if (payload instanceof ConfigRecord) {
                runCallback(payload, new ResultsApplyTask(this, payload, refresh, ers, events, state, onComplete));
                if (!flag) {
                    return;
                }
            }
            // The snapshot is replaced before the callback runs, so the callback already sees the
            // rebuilt data.
            this.snapshot = SnapshotBuilder.build(this.settings.getHolder(), this.config);
            runCallback(payload, new ResetCallback(this, onComplete));
            if (!flag) {
                return;
            }
        }
        Logger.info(TAG, strings[0]);
        onComplete.run();
    }

    /**
     * Skips a payload only when the stored version is strictly greater. With stored version 5, a
     * payload of version 4 is dropped, while 5 or 6 is applied. The payload is cast to
     * ConfigRecord, so any other payload type throws ClassCastException.
     */
    synchronized void applyIfNewer(ConfigPayload payload, RefreshResult refresh, ExperimentState state, Set<Long> events, ExperimentSnapshot snapshotState) {
        ExperimentState latest = getCurrent();
        if (latest != null && latest.getConfig().getVersion() > payload.getVersion()) {
            return;
        }
        applyMessage((ConfigRecord) payload, refresh, state, events, snapshotState);
    }

    /**
     * Wraps run so it executes through the given processors with source as context; runTask uses
     * this form.
     */
    static Runnable wrapTask(ConfigPayload source, PreprocessorList<Processor> processing, Runnable run) {
        return new PrepareAndRunTask(processing, run, source);
    }

    /**
     * Same as wrapTask but with the preprocessing variant; runCallback uses this form.
     */
    static Runnable wrapCallback(ConfigPayload source, PreprocessorList<Processor> processing, Runnable run) {
        return new PreprocessAndRunTask(processing, run, source);
    }

    /**
     * Builds the processor list from listeners on every call and runs the wrapper directly on the
     * calling thread.
     */
    private void runTask(ConfigPayload m, Runnable task) {
        wrapTask(m, PreprocessorList.of(this.listeners), task).run();
    }

    private void runCallback(ConfigPayload m, Runnable task) {
        wrapCallback(m, PreprocessorList.of(this.listeners), task).run();
    }

    /**
     * Acts only in the service process while overridden. The first such call persists the active
     * holder, and the second switches back to live via restoreLive. From the third call on, only
     * the counter moves, until resetAndSend sets it to 0. The method is not synchronized, so the
     * counter is not guarded by the engine lock.
     */
    void handleStateChange() {
        try {
            if (this.config.getOptions().checkIsServiceProcess() && isOverridden()) {
                this.retryCount++;
                try {
                    if (this.retryCount == 2) {
                        restoreLive();
                    } else if (this.retryCount == 1) {
                        this.current.persist();
                    }
                } catch (ClassCastException e) {
                    throw e;
                }
            }
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    /**
     * The holder switch and the clearing happen under the lock. The event queueing and the bridge
     * call follow outside it, and getVersion takes the lock again on its own.
     */
    public void resetAndSend(ConfigRecord r) {
        synchronized (this) {
            this.retryCount = 0;
            Logger.warn(TAG, strings[8]);
            // Persisting right after the switch and then clearing leaves cached as the active
            // holder with its state removed.
            this.current = this.cached;
            this.current.persist();
            this.current.clear();
        }
        // Queued with an empty value, a null tracking key and true, unlike restoreLive, which
        // passes the stored value and key.
        this.dispatcher.queueEvent(r, "", null, true);
        try {
            this.bridge.invoke(strings[6], getVersion(), new Object[]{JsonMapper.convert(r.toJson())});
        } catch (JSONException e) {
            Logger.warn(TAG, strings[7], e);
            this.config.getErrorReporter().report(DeviceFeature.DEFAULT, e);
        }
    }

    /**
     * Persists the overriding holder before dropping it, then reads the state parked in live. That
     * state is re-queued only if its payload is a ConfigRecord; the instanceof test also fails for
     * null. The bridge is notified with a single null argument in every case.
     */
    public void restoreLive() {
        ConfigRecord localConfig = null;
        ExperimentState localState = null;
        synchronized (this) {
            this.current.persist();
            this.current = this.live;
            localState = this.current.getState();
            if (localState != null && (localState.getConfig() instanceof ConfigRecord)) {
                localConfig = (ConfigRecord) localState.getConfig();
            }
        }
        try {
            if (localConfig instanceof ConfigRecord) {
                this.dispatcher.queueEvent(localConfig, localState.getValue(), localState.getTrackingKey(), true);
            }
        } catch (ClassCastException e) {
            throw e;
        }
        this.bridge.invoke(strings[14], getVersion(), new Object[]{null});
    }

    /**
     * A null map means leave the override and go back to live. Otherwise the map is parsed into a
     * record and the override is entered via resetAndSend.
     */
    public void handleConfigMap(Map<Object, Object> m) {
        if (m == null) {
            restoreLive();
            if (!BuildFlags.enabled) {
                return;
            }
        }
        ConfigRecord r = null;
        try {
            r = ConfigRecord.parse(JsonMapper.convert(m), this.config);
        } catch (JSONException e2) {
            // Parse errors are logged and reported; r stays null, so no override is entered.
            Logger.warn(TAG, strings[17], e2);
            this.config.getErrorReporter().report(DeviceFeature.DEFAULT, e2);
        }
        if (r != null) {
            resetAndSend(r);
        }
    }

    /**
     * Defers the update only when forced by transactional or when isStale says the stored state
     * differs. Otherwise the holder simply receives the new state, and the snapshot is neither
     * recomputed nor sent to the bridge.
     */
    synchronized void queueOrApply(final ConfigRecord r, String value, String trackingKey, boolean transactional, RefreshResult rnm, final Set<Long> removes, ExperimentSnapshot adds) {
        ExperimentState current = this.current.getState();
        ExperimentState latest = new ExperimentState(this.userId, value, trackingKey, this.config.getDetail().getId(), r, removes);
        try {
            if (transactional || isStale(current, latest)) {
                // DeferredApply carries the record version and everything needed to reach
                // applyMessage later through the processor chain.
                DeferredApply deferred = new DeferredApply(this, r.getVersion(), latest, r, rnm, removes, adds);
                runTask(r, deferred);
            } else {
                this.current.setState(latest);
            }
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * Serialises each value to a JSON-shaped map under the same key, producing the bridge form
     * that fromRawMap reads back.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, ExperimentValue> current) throws JSONException {
        boolean flag = BuildFlags.enabled;
        Map<String, Map<Object, Object>> updated = new HashMap<>();
        Iterator<Map.Entry<String, ExperimentValue>> it = current.entrySet().iterator();
        while (true) {
            if (it.hasNext()) {
                Map.Entry<String, ExperimentValue> entry = it.next();
                updated.put(entry.getKey(), JsonMapper.convert(entry.getValue().toJson()));
                if (flag) {
                    break;
                }
            } else {
                break;
            }
        }
        return updated;
    }

    /**
     * Inverse of toRawMap. A parsed value that is not an ExperimentValue raises
     * ClassCastException, which is rethrown as JSONException so restoreState's handler catches it.
     */
    private Map<String, ExperimentValue> fromRawMap(Map<String, Map<Object, Object>> current) throws JSONException {
        boolean flag = BuildFlags.enabled;
        Map<String, ExperimentValue> updated = new HashMap<>();
        Iterator<Map.Entry<String, Map<Object, Object>>> it = current.entrySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            try {
                Map.Entry<String, Map<Object, Object>> entry = it.next();
                Map<Object, Object> raw = entry.getValue();
                String key = entry.getKey();
                ExperimentValue variable = (ExperimentValue) VariableValueParser.parse(JsonMapper.convert(raw), this.config);
                updated.put(key, variable);
                if (flag) {
                    break;
                }
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return updated;
    }

    /**
     * Rebuilds the snapshot from the bridge form that saveState sends, with parameters in the same
     * order. Unlike saveState, it does not invoke the bridge. On a JSON or condition error the
     * previous snapshot is kept, and the error is logged and reported.
     */
    private synchronized void restoreState(Map<Object, Object> initState, Map<String, Map<Object, Object>> varVarRef, Map<String, Map<Object, Object>> varVarRef2, Map<String, Long> varVarName, Set<Long> newKeys, Set<String> newVars, List<Object> activeTestsRaw) {
        try {
            ExperimentState expState = ExperimentState.fromJson(JsonMapper.convert(initState), this.config);
            Map<String, ExperimentValue> variableRef = fromRawMap(varVarRef);
            Map<String, ExperimentValue> variableRefExt = fromRawMap(varVarRef2);
            List<ActiveTest> activeTests = ActiveTest.parseList(JsonMapper.convert(activeTestsRaw));
            this.snapshot = new SyncSnapshot(expState, variableRef, variableRefExt, varVarName, newKeys, newVars, activeTests);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[16], e);
            this.config.getErrorReporter().report(DeviceFeature.DEFAULT, e);
        } catch (ConditionException e2) {
            Logger.warn(TAG, strings[15], e2);
            this.config.getErrorReporter().report(DeviceFeature.DEFAULT, e2);
        }
    }

    /**
     * The local snapshot is assigned before any serialisation, so it is updated even if the
     * conversion below fails. In that case only the bridge call is skipped.
     */
    private synchronized void saveState(ExperimentState expState, Map<String, ExperimentValue> flatKeyValues, Map<String, ExperimentValue> variableRefExt, Map<String, Long> varVarName, Set<Long> newKeys, Set<String> newVars, List<ActiveTest> activeTests) {
        this.snapshot = new SyncSnapshot(expState, flatKeyValues, variableRefExt, varVarName, newKeys, newVars, activeTests);
        try {
            Object initState = JsonMapper.convert(expState.toJson());
            Map<String, Map<Object, Object>> varVarRef = toRawMap(flatKeyValues);
            Map<String, Map<Object, Object>> varVarRefExt = toRawMap(variableRefExt);
            Object[] params = {initState, varVarRef, varVarRefExt, varVarName, newKeys, newVars, JsonMapper.convert(ActiveTest.toJsonArray(activeTests))};
            // getVersion runs after the snapshot assignment, so the version sent reflects the new
            // ids and names.
            this.bridge.invoke(strings[3], getVersion(), params);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[2], e);
            this.config.getErrorReporter().report(DeviceFeature.DEFAULT, e);
        }
    }

    /**
     * Evaluates a record against targeting state and stores the outcome. It adds tags, key values
     * and the record version to the incoming snapshot, and collects defaults when nothing is
     * forced. It gathers collected keys and variant choices, marks active tests, passes unclaimed
     * entries on, then records changes, saves the snapshot and notifies.
     */
    synchronized void applyMessage(ConfigRecord incomingData, RefreshResult response, ExperimentState experimentState, Set<Long> removes, ExperimentSnapshot preState) {
        boolean flag = BuildFlags.enabled;
        List<Object> delivery = new ArrayList<>(response.getItems());
        Map<Long, EntryValue> incomingPayload = response.getEntries();
        // Tags must be updated first, because getToggles below reads what this call stored.
        this.resolver.updateTags(incomingData.getTagData(), preState);
        ExperimentSnapshot stateWithTags = preState.withTags(this.resolver.getToggles()).withValues(this.clock.getKeyValues()).withVersion(incomingData.getVersion());
        Map<String, ExperimentValue> flatKeyValues = new HashMap<>();
        Map<String, ExperimentValue> variableRefs = new HashMap<>();
        Map<String, Long> varVarName = new HashMap<>();
        Map<Long, EntryValue> variantRefs = new HashMap<>();
        Set<Long> keysAdd = new HashSet<>();
        Set<String> varsAdd = new HashSet<>();
        List<ActiveTest> activeTests = new ArrayList<>();
        ChangeTracker changes = ChangeTracker.create();
        // Record-level conditions, computed once and reused for every rule; a null condition list
        // counts as matching.
        boolean stateMatch = allMatch(incomingData.getConditions(), stateWithTags);
        // Defaults are collected only when the removes set is empty.
        if (removes.isEmpty()) {
            buildSubset(incomingData, variableRefs, varVarName, activeTests, stateWithTags, this.config);
        }
        // These keys are saved as the snapshot's names, so they feed getVersion.
        Set<String> removesVarName = collectKeys(incomingData, removes, stateWithTags);
        buildPayload(incomingData, incomingPayload, variantRefs, flatKeyValues, keysAdd, varVarName, activeTests, changes, removes, stateWithTags, this.appKey, this.config);
        Iterator<RuleEntry> it = incomingData.getRules().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            RuleEntry event = it.next();
            List<Condition> conditions = event.getAnyConditions();
            // A rule's test becomes active if any of its any-conditions holds, or if all its
            // all-conditions hold and the record-level ones did too. For example, with an empty
            // any-list and a null all-list, the test is active exactly when stateMatch is true.
            if (anyMatches(conditions, stateWithTags) || (allMatch(event.getAllConditions(), stateWithTags) && stateMatch)) {
                activeTests.add(event.getTest());
            }
            if (flag) {
                break;
            }
        }
        Set<Map.Entry<Long, EntryValue>> payloadValues = incomingPayload.entrySet();
        for (Map.Entry<Long, EntryValue> incomingEntry : payloadValues) {
            Long targetId = incomingEntry.getKey();
            try {
                // Entries whose id buildPayload did not place in variantRefs are passed on
                // unchanged in the delivery list.
                if (!variantRefs.containsKey(targetId)) {
                    delivery.add(incomingEntry.getValue());
                }
                if (flag) {
                    break;
                }
            } catch (ClassCastException e) {
                throw e;
            }
        }
        this.tracker.record(changes.getChanges());
        // Argument order maps variableRefs onto the variableRefExt parameter and the collected
        // keys onto newVars.
        saveState(experimentState, flatKeyValues, variableRefs, varVarName, keysAdd, removesVarName, activeTests);
        // -1L is passed as the third value of the outgoing RefreshResult.
        notifyChange(new RefreshResult(variantRefs, delivery, -1L));
        Logger.debug(TAG, strings[4] + removesVarName);
        Logger.verbose(TAG, strings[5]);
    }

    /**
     * True on the first condition that evaluates to TRUE; a null result counts as no match. An
     * empty list gives false. Unlike allMatch, a null list is not accepted, because the iterator
     * is taken directly.
     */
    private static boolean anyMatches(List<Condition> conditions, ExperimentSnapshot stateWithTags) {
        boolean flag = BuildFlags.enabled;
        Iterator<Condition> it = conditions.iterator();
        while (it.hasNext()) {
            Condition condition = it.next();
            Boolean matches = condition.evaluate(stateWithTags);
            if (matches != null) {
                try {
                    if (matches.booleanValue()) {
                        return true;
                    }
                } catch (ClassCastException e) {
                    throw e;
                }
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * A null list gives true and an empty list also gives true. Any condition that evaluates to
     * false or null makes the result false.
     */
    private static boolean allMatch(List<Condition> conditions, ExperimentSnapshot stateWithTags) {
        boolean flag = BuildFlags.enabled;
        try {
            if (conditions == null) {
                return true;
            }
            for (Condition condition : conditions) {
                Boolean matches = condition.evaluate(stateWithTags);
                try {
                    if (matches != null && matches.booleanValue()) {
                        if (flag) {
                            break;
                        }
                    } else {
                        return false;
                    }
                } catch (ClassCastException e) {
                    throw e;
                }
            }
            return true;
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    /**
     * The forced and targeting holders are both registered in the pipeline and wired into the
     * collector. That way the collector reads what they record while the record is visited, and
     * the keys it gathered are returned.
     */
    private static Set<String> collectKeys(ConfigRecord incomingData, Set<Long> removes, ExperimentSnapshot stateWithTags) {
        KeyCollector dedup = new KeyCollector();
        ForcedVariantHolder keySet = new ForcedVariantHolder(removes);
        dedup.forced = keySet;
        TargetingMatchHolder appState = new TargetingMatchHolder(stateWithTags);
        dedup.context = appState;
        EventPipeline pipeline = new EventPipeline(dedup);
        pipeline.add(keySet);
        pipeline.add(appState);
        incomingData.accept(pipeline);
        return dedup.keys;
    }

    /**
     * Wires one set of shared holder instances into both the selection pipeline and the visitor
     * chain, then visits the record once. The chain runs the filter first, then the recorder and
     * the choice recorder. The recorder fills the output maps, sets and active tests, and the
     * choice recorder fills changes.
     */
    private static void buildPayload(ConfigRecord incomingData, Map<Long, EntryValue> variantRefsIn, Map<Long, EntryValue> variantRefsOut, Map<String, ExperimentValue> flatKeyValues, Set<Long> keysAdd, Map<String, Long> varVarName, List<ActiveTest> activeTests, ChangeTracker changes, Set<Long> removes, ExperimentSnapshot stateWithTags, String appKey, Environment config) {
        EnrolledVariantRecorder variantRecorder = new EnrolledVariantRecorder(variantRefsIn, variantRefsOut, keysAdd, flatKeyValues, varVarName, activeTests, config);
        EnrolledVariantFilter filter = new EnrolledVariantFilter();
        VariantChoiceRecorder choiceRecorder = new VariantChoiceRecorder(changes);
        ChainedVisitor visitorFactory = new ChainedVisitor(filter, new ChainedVisitor(variantRecorder, choiceRecorder));
        TargetingMatchHolder stateWithTagsExt = new TargetingMatchHolder(stateWithTags);
        VariantPicker targetSet = new VariantPicker();
        VariantDecisionHolder mapping = new VariantDecisionHolder();
        ForcedVariantHolder removeSet = new ForcedVariantHolder(removes);
        ExperimentHolder visitor = new ExperimentHolder();
        VariantSelectionPipeline builder = new VariantSelectionPipeline(appKey, visitorFactory);
        builder.add(stateWithTagsExt);
        builder.add(removeSet);
        builder.add(targetSet);
        builder.add(mapping);
        builder.add(visitor);
        // These cross-references must be set before accept runs, since the holders consult each
        // other during the visit.
        mapping.targetSet = targetSet;
        mapping.context = stateWithTagsExt;
        mapping.forced = removeSet;
        // Back-reference from the picker to the pipeline that contains it.
        targetSet.builder = builder;
        filter.context = stateWithTagsExt;
        filter.forced = removeSet;
        filter.mapping = mapping;
        choiceRecorder.mapping = mapping;
        variantRecorder.experiment = visitor;
        variantRecorder.mapping = mapping;
        incomingData.accept(builder);
    }

    /**
     * Collects default values into variableRefs, varVarName and activeTests. The targeting holder
     * is shared with the collector, and the original-variant holder is added to the pipeline.
     */
    private static void buildSubset(ConfigRecord incomingData, Map<String, ExperimentValue> variableRefs, Map<String, Long> varVarName, List<ActiveTest> activeTests, ExperimentSnapshot stateWithTags, Environment config) {
        DefaultValuesCollector subsetBuilder = new DefaultValuesCollector(variableRefs, varVarName, activeTests, config);
        OriginalVariantHolder resultHolder = new OriginalVariantHolder();
        subsetBuilder.original = resultHolder;
        TargetingMatchHolder stateWithTagsExt = new TargetingMatchHolder(stateWithTags);
        subsetBuilder.context = stateWithTagsExt;
        DefaultValuesPipeline task = new DefaultValuesPipeline(subsetBuilder);
        incomingData.accept(task.add(stateWithTagsExt).add(resultHolder));
    }

    /**
     * The stored state counts as stale when it is missing, when the incoming version is higher,
     * when its payload is not a ConfigRecord, or when the value or identity differs. For example,
     * stored version 3 with value a and incoming version 3 with value b returns true through the
     * value check. Equal versions with equal value and identity return false.
     */
    private static boolean isStale(ExperimentState current, ExperimentState incoming) {
        try {
            if (current == null) {
                return true;
            }
            if (incoming.getConfig().getVersion() > current.getConfig().getVersion()) {
                return true;
            }
            try {
                if (!(current.getConfig() instanceof ConfigRecord)) {
                    return true;
                }
                try {
                    if (!incoming.getValue().equals(current.getValue())) {
                        return true;
                    }
                    try {
                        return !incoming.getIdentity().equals(current.getIdentity());
                    } catch (ClassCastException e) {
                        throw e;
                    }
                } catch (ClassCastException e2) {
                    throw e2;
                }
            } catch (ClassCastException e3) {
                throw e3;
            }
        } catch (ClassCastException e4) {
            throw e4;
        }
    }

    public synchronized void addListener(SyncObserver listener) {
        this.observers.add(listener);
    }

    private synchronized void notifyChange(RefreshResult update) {
        // Observers are notified by NotifyTask on the DEFAULT pool, while the bridge call below
        // runs on the calling thread with no arguments.
        this.config.getDetail().execute(ThreadPools.DEFAULT, new NotifyTask(this, update));
        this.bridge.invoke(strings[1], getVersion(), new Object[0]);
    }

    private synchronized void scheduleRefresh() {
        // Submits an EngineRefreshTask for this engine to the DEFAULT pool.
        this.config.getDetail().execute(ThreadPools.DEFAULT, new EngineRefreshTask(this));
    }

    // True while a state holder other than the live one is active.
    final synchronized boolean isOverridden() {
        boolean overridden;
        try {
            // Reference comparison: only whether current is the live instance matters, not whether
            // the states are equal.
            overridden = this.current != this.live;
        } catch (ClassCastException e) {
            throw e;
        }
        return overridden;
    }

    /**
     * Returns the state of whichever holder is active, which may be null.
     */
    public synchronized ExperimentState getCurrent() {
        return this.current.getState();
    }

    /**
     * An empty set is returned when no snapshot exists yet; otherwise the snapshot's ids.
     */
    public synchronized Set<Long> getSyncedKeys() {
        Set<Long> keys;
        try {
            if (this.snapshot != null) {
                keys = this.snapshot.getIds();
            } else {
                keys = Collections.emptySet();
            }
            return keys;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * May be null until the first saveState, restoreState or applyUpdate.
     */
    public synchronized SyncSnapshot getSnapshot() {
        return this.snapshot;
    }
}
