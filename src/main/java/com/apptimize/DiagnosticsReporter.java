/*
 * Turns the SDK's error codes and device features into internal events that carry a "code"
 * attribute and optional details. Every report goes through record, which either queues it or
 * passes it to log. setExperimentManager sets the engine and drains the queue. The lock guards
 * only the engine field and the queue. Logging is done outside the lock, and the engine call
 * itself runs later on the shared single-thread executor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the SDK's own errors and notable device features as internal events. Reports made before the engine
 * exists are kept and logged once it is set. The engine logs them on the SDK's single thread, so that a report returns
 * at once, even where its caller holds a lock that the engine's callers take.
 */
public class DiagnosticsReporter {
    /**
     * Errors, including an exception tied to a device feature, go under ERROR_EVENT; sightings of
     * a feature go under FEATURE_EVENT.
     */
    static final String ERROR_EVENT = "sdk_error";
    static final String FEATURE_EVENT = "sdk_feature";

    private ExperimentEngine engine;
    /**
     * Reports made while engine is null, each stored as {event, code, details} in arrival order;
     * setExperimentManager empties this list.
     */
    private final List<Object[]> pending = new ArrayList<>();

    /**
     * Wraps any object as a one-entry map from "detail" to its string form; String.valueOf turns
     * null into "null", so a null exception or certificate still gives an entry.
     */
    private static Map<String, Object> detail(Object detail) {
        return Collections.<String, Object>singletonMap("detail", String.valueOf(detail));
    }

    @SuppressWarnings("unchecked")
    public void setExperimentManager(ExperimentEngine engine) {
        List<Object[]> queued;
        // The engine is set and the queue is copied in one locked step, so a concurrent record
        // call either lands in the copied queue or sees the new engine, and is never dropped.
        synchronized (this) {
            this.engine = engine;
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        // Queued reports are logged outside the lock, in the order they were made, against the new
        // engine.
        for (Object[] report : queued) {
            // The casts match the array layout that record builds.
            log(engine, (String) report[0], (String) report[1], (Map<String, Object>) report[2]);
        }
    }

    public void report(ErrorCode code) {
        record(ERROR_EVENT, code.name(), null);
    }

    /** Reports the error with the entries of its details. */
    public void report(ErrorCode code, Map<String, Object> details) {
        record(ERROR_EVENT, code.name(), details);
    }

    public void report(DeviceFeature feature, Exception e) {
        record(ERROR_EVENT, feature.name(), detail(e));
    }

    public void recordFeature(DeviceFeature feature) {
        record(FEATURE_EVENT, feature.name(), null);
    }

    public void recordFeatureDetails(DeviceFeature feature, CertificateInfo details) {
        record(FEATURE_EVENT, feature.name(), detail(details));
    }

    private void record(String event, String code, Map<String, Object> details) {
        ExperimentEngine target;
        synchronized (this) {
            // The null check and the queueing share the lock with setExperimentManager.
            target = engine;
            if (target == null) {
                pending.add(new Object[]{event, code, details});
                return;
            }
        }
        // The executor hand-off happens outside the lock, so this object is not held while the
        // task is queued.
        log(target, event, code, details);
    }

    private static void log(final ExperimentEngine engine, final String event, String code, Map<String, Object> details) {
        // A fresh map is built, so the caller's details map is never changed and is not read later
        // on the executor thread.
        final Map<String, Object> attributes = new HashMap<>();
        if (details != null) {
            attributes.putAll(details);
        }
        // "code" is put after the details, so it replaces any "code" key in them: details {code:
        // x, n: 1} reported as MISMATCH give {code: MISMATCH, n: 1}.
        attributes.put("code", code);
        AsyncExecutors.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                engine.logEvent(event, EventPayload.INTERNAL, attributes);
            }
        });
    }
}
