/*
 * Turns engine calls into event objects that it adds to an EventQueue, and reads stored events
 * back from the database session for upload. Bindings on screen are tracked in two parallel lists.
 * Showing a binding records one exposure through the ExposureStore on the executor. Hiding it
 * queues a screen event carrying the time it was shown. getEvents and onUploaded work as a pair:
 * the first filters what is stored, the second removes what an upload accepted. start must run
 * before shutdown, or no run-time event is recorded.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records what the engine tracks as events in the events database and hands them out for upload:
 * tracked events, impressions, the user's tests and attributes, how long screen bindings were shown and,
 * at shutdown, the time the SDK ran.
 */
final class EventRecorder {
    private static final String TAG = EventRecorder.class.getSimpleName();

    private final HandleProvider db;
    private final ScopedAttributeStore attributes;
    private final ExposureStore exposures;
    private final PendingBuilderRegistry listeners;
    private final EventQueue queue;
    private final ExecutorWrapper executor;
    /** Bindings being shown, and since when. */
    private final List<AttributeMap> shown = new ArrayList<AttributeMap>();
    /**
     * Entry i is the time shown.get(i) was added. Both lists change only together and under this
     * object's lock, so an index found in shown is valid in shownSince.
     */
    private final List<Long> shownSince = new ArrayList<Long>();
    /**
     * Zero means not started, or already shut down. shutdown records a run-time event only when
     * this is above zero.
     */
    private long startedAt;

    EventRecorder(HandleProvider db, ScopedAttributeStore attributes, ExposureStore exposures, PendingBuilderRegistry listeners,
                  Environment env, EventQueue queue, ExecutorWrapper executor) {
        this.db = db;
        this.attributes = attributes;
        this.exposures = exposures;
        this.listeners = listeners;
        this.queue = queue;
        this.executor = executor;
    }

    /** Hands the event builders registered with the SDK to the queue. */
    void initialize() {
        // With no registry nothing is attached, and the queue gets no builders from here.
        if (listeners != null) {
            listeners.attach(queue);
        }
    }

    synchronized void start() {
        startedAt = System.currentTimeMillis();
    }

    void recordEvent(String name, EventPayload type, Map<String, Object> args) {
        queue.add(new TrackingBuilder().setLabel(name).setSource(type).setParams2(args).build());
    }

    void recordEventWithAttributes(String name, Map<String, Object> eventAttributes) {
        queue.add(new TrackingBuilder().setLabel(name).setSource(EventPayload.METRIC).setParams(eventAttributes)
                .build());
    }

    void recordImpression(long testId) {
        // An impression is a report for a single test: a one-element id set with a limit of 1.
        queue.add(new ReportBuilder(null).setIds(Collections.singleton(testId)).setLimit(1).build());
    }

    /** Records the tests the user is in and the config version they were chosen with (-1: unknown). */
    void initUser(int configVersion, Set<Long> testIds) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("configVersion", configVersion);
        // The ids are copied into a new set, so later changes to the caller's set do not reach the
        // built event.
        queue.add(new EnrolledTestsBuilder().setIds(new HashSet<Long>(testIds)).setParams(params).build());
    }

    /** Records the user's current attributes with the tests they are in. */
    void markAttributesChanged(Set<Long> testIds) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("defaultAttributes", attributes.getDefaultAttributes());
        params.put("customAttributes", attributes.getCustomAttributes());
        // The ids are copied into a list at call time, along with the attribute maps as they are
        // now.
        params.put("testIds", new ArrayList<Long>(testIds));
        queue.add(new EventBuilder().setParams(params).build());
    }

    /** The bindings are shown from now on; each is recorded once as an exposure. */
    void enqueue(List<AttributeMap> bindings) {
        final List<Map<String, Object>> exposed = new ArrayList<Map<String, Object>>();
        long now = System.currentTimeMillis();
        // The lock covers only the list updates. The exposures are stored later on the executor,
        // outside the lock.
        synchronized (this) {
            for (AttributeMap binding : bindings) {
                // A binding already in shown is skipped and keeps its first time. Example: enqueue
                // [a] at 100, then [a, b] at 200; a stays shown since 100, b is shown since 200,
                // and the second call exposes only b.
                if (!shown.contains(binding)) {
                    shown.add(binding);
                    shownSince.add(now);
                    exposed.add(JsonMapper.toMap(binding.toJson()));
                }
            }
        }
        if (!exposed.isEmpty()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Map<String, Object> exposure : exposed) {
                        exposures.addExperiment(exposure);
                    }
                }
            });
        }
    }

    /** The bindings are no longer shown: records how long each was. */
    synchronized void dequeue(List<AttributeMap> bindings) {
        long now = System.currentTimeMillis();
        for (AttributeMap binding : bindings) {
            // A binding that is not in shown is ignored. Example: a binding shown since 1000 and
            // dequeued at 1700 queues a screen event with a window of 700.
            int index = shown.indexOf(binding);
            if (index >= 0) {
                shown.remove(index);
                // remove(int) on a List<Long> removes by position, so this takes the time that
                // belongs to the binding just removed from shown.
                long since = shownSince.remove(index);
                queue.add(new ScreenBuilder().setWindow(now - since).setParams(JsonMapper.toMap(binding.toJson()))
                        .build());
            }
        }
    }

    /**
     * @return the stored events to upload, oldest first; events that can't be read back or have outlived their
     * timeout are dropped
     */
    List<JSONObject> getEvents() {
        EventStore store = db.getHolder().getSession();
        List<JSONObject> events = new ArrayList<JSONObject>();
        List<JSONObject> dropped = new ArrayList<JSONObject>();
        long now = System.currentTimeMillis();
        for (JSONObject json : store.getEvents()) {
            BaseEvent event;
            try {
                // A JSONException leaves event null. That case joins the expired events below and
                // is dropped instead of stopping the loop.
                event = BaseEvent.fromJson(json);
            } catch (JSONException e) {
                Logger.warn(TAG, "Dropping an unreadable event", e);
                event = null;
            }
            if (event == null || event.isExpired(now)) {
                dropped.add(json);
            } else {
                events.add(json);
            }
        }
        // Dropped events go through the same sendEvents call that onUploaded uses to remove
        // uploaded events, so they are not read again next time.
        if (!dropped.isEmpty()) {
            store.sendEvents(dropped);
        }
        return events;
    }

    /** Removes the uploaded events from the store. */
    void onUploaded(List<JSONObject> events, HttpURLConnection connection) {
        // Removes exactly the events that were handed out and sent. Events stored after getEvents
        // ran stay for the next upload.
        db.getHolder().getSession().sendEvents(events);
        Logger.debug(TAG, events.size() + " events uploaded to " + connection.getURL());
    }

    boolean hasPendingEvents() {
        return db.getHolder().getSession().size() > 0;
    }

    /** Records the time the SDK ran and stops the queue. */
    void shutdown() {
        long started;
        // Reading and clearing under the lock means a second shutdown sees 0 and adds no second
        // run-time event.
        synchronized (this) {
            started = startedAt;
            startedAt = 0;
        }
        if (started > 0) {
            queue.add(TimedEvent.create().setStartTime(started).setEndTime(System.currentTimeMillis()).build());
        }
        // The queue is shut down only after the final run-time event has been added to it.
        queue.shutdown();
    }
}
