/*
 * Links an experiment store, a dashboard connection and a command handler. The constructor
 * registers an observer on the store, and handleCommand dispatches incoming commands by their
 * action string. Outgoing messages are built as JSON and either sent through the transport or held
 * in a small bounded queue until a flush command arrives. The foreground, disabled and stopped
 * flags decide together whether the transport is paused or resumed. All lookup strings come from a
 * static table that is built once when the class loads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHub {
    /**
     * Action names, payload keys and log texts filled by the static initializer; every string
     * lookup in this class indexes it, so indices must stay below its length of 68.
     */
    private static final String[] strings;

    final String appKey;
    final String name;
    final String deviceId;
    final DashboardConnection transport;
    CommandHandler handler;
    final private ExperimentEngine store;
    final private MetadataFetcher sender;
    Environment sink;
    /**
     * Holds events enqueued before flushing starts; the capacity argument is 10, and what happens
     * past that is decided by BoundedQueue.
     */
    private final BoundedQueue<JSONObject> queue = new BoundedQueue<>(10);
    /**
     * Set by the flush command and never cleared in this class, so once flushing starts every
     * later enqueue sends immediately.
     */
    private boolean flushing = false;
    /**
     * Starts true, so resumeTransport will not resume until setForeground(false) has been called.
     */
    private boolean foreground = true;
    private boolean stopped = false;
    private boolean disabled = false;
    static final String logTag;

    public EventHub(String appKey, String name, String deviceId, DashboardConnection actionHandler, ExperimentEngine store, MetadataFetcher sender, Environment env, boolean disabled) {
        this.appKey = appKey;
        this.name = name;
        this.deviceId = deviceId;
        this.transport = actionHandler;
        this.store = store;
        this.sender = sender;
        this.sink = env;
        this.disabled = disabled;
        // Ties the store's notifications to this hub; nothing in this class removes the observer
        // again.
        store.addObserver(new DashboardObserver(this));
    }

    public synchronized void requestRefresh() {
        // Both branches schedule a fresh intro task; the flag is true only when the hub is
        // running, enabled and backgrounded, which is the same condition under which
        // resumeTransport resumes.
        if (!stopped && !disabled && !foreground) {
            this.transport.schedule(new DashboardIntroTask(this), true);
        } else {
            this.transport.schedule(new DashboardIntroTask(this), false);
        }
    }

    /**
     * Synchronized so that enqueue, which is not synchronized, reads the flag through isFlushing
     * and sees the value written by handleCommand.
     */
    private synchronized void setFlushing(boolean newValue) {
        this.flushing = newValue;
    }

    private synchronized boolean isFlushing() {
        return flushing;
    }

    public void attachListener(final ActivityCallbackRegistry listener) {
        listener.addCallback(new DashboardForegroundCallback(this));
    }

    public void setHandler(CommandHandler handler) {
        this.handler = handler;
    }

    synchronized void setForeground(boolean value) {
        // Entering the foreground pauses the transport. Leaving it calls resumeTransport, which
        // resumes only if the hub is also not stopped and not disabled.
        foreground = value;

        if (foreground) {
            this.suspendTransport();
            if (callDepth == 0) {
                return;
            }
        }
        this.resumeTransport();
    }

    public synchronized void setDisabled(boolean value) {
        // A repeated call with the same value changes nothing and does not touch the transport.
        if (disabled == value) {
            return;
        }
        disabled = value;
        if (value) {
            this.suspendTransport();
            if (callDepth == 0) {
                return;
            }
        }
        this.resumeTransport();
    }

    public synchronized void stop() {
        // No code in this class clears stopped, so after this call resumeTransport never resumes
        // the transport again.
        stopped = true;
        this.suspendTransport();
    }

    private void suspendTransport() {
        transport.pause();
    }

    private synchronized void resumeTransport() {
        // Single gate for resuming: stopped, disabled and foreground all false resumes the
        // transport; any one of them true leaves it paused.
        if (stopped || disabled || foreground) {
            return;
        }
        transport.resume();
    }

    public void handleCommand(JSONObject command, Environment env) {
        // With callDepth at 0, each matching branch below returns after its work. Otherwise,
        // matching continues into later checks and may end in the final log-and-reset.
        String action = command.optString(strings[21]);

        if (action == null) {
            Logger.debug(logTag, strings[16]);

            transport.reset();
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[30])) {
            // Clears the store's events first, then tells the handler to reset only if one has
            // been set.
            this.store.flushEvents();
            if (handler == null) {
                return;
            }
            this.handler.onReset();
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[31])) {
            logInfo(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[20])) {
            // notSupported always throws UnsupportedOperationException, so this action ends the
            // dispatch with an exception for the caller.
            notSupported(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[10])) {
            flushStore();
            if (callDepth == 0) {
                return;
            }
        }
        // This action is accepted and ignored, and it returns whatever callDepth holds.
        if (action.equals(strings[18])) {
            return;
        }
        if (action.equals(strings[17])) {
            this.sender.sync();
            if (callDepth == 0) {
                return;
            }
        }
        // The handler-backed actions share one shape: log a warning and return when no handler is
        // set, otherwise pass the whole command to the matching callback.
        if (action.equals(strings[11])) {
            if (handler == null) {
                Logger.warn(logTag, strings[15]);
                if (callDepth == 0) {
                    return;
                }
            }
            handler.onStateUpdate(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[14])) {
            if (handler == null) {
                Logger.warn(logTag, strings[19]);
                if (callDepth == 0) {
                    return;
                }
            }
            handler.onStateClear(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[8])) {
            if (handler == null) {
                Logger.warn(logTag, strings[4]);
                if (callDepth == 0) {
                    return;
                }
            }
            handler.onDeferredMessage(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[32])) {
            if (handler == null) {
                Logger.warn(logTag, strings[25]);
                if (callDepth == 0) {
                    return;
                }
            }
            handler.onStart(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[12])) {
            if (handler == null) {
                Logger.warn(logTag, strings[37]);
                if (callDepth == 0) {
                    return;
                }
            }
            // Queued messages are forwarded first, and then the same handler receives a reset
            // notification.
            handler.onQueuedMessage(command);
            handler.onReset();
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[33])) {
            // The flushing flag is set before the replay, so any event enqueued from here on
            // bypasses the queue; enrollment reporting state is cleared before the queued items
            // are sent.
            setFlushing(true);
            ReportedEnrollments.reset();
            flushQueue();
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[5])) {
            if (handler == null) {
                Logger.warn(logTag, strings[34]);
                if (callDepth == 0) {
                    return;
                }
            }
            handler.onConfig(command);
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[35])) {
            // Parses the nested request object with the caller's environment, records it in the
            // store, and reports its assignments against a snapshot of the store's current
            // attributes, toggles, experiments and categories. A ConditionException always
            // returns; a JSONException returns only when callDepth is 0.
            try {
                JSONObject requestJson = command.getJSONObject(strings[22]);
                ConfigRecord record = ConfigRecord.parse(requestJson, env);
                store.trackEventRecord(record);
                sendAssignments(record.getAssignments(), new ExperimentSnapshot(store.getUserAttributeSource(), store.getCustomAttributes(), store.getDefaultAttributes(), store.getFeatureToggles(), store.getExperimentsList(), store.getCategories(), SessionData.DEFAULT, -1));
                return;
            } catch (ConditionException e) {
                Logger.error(logTag, strings[26], e);
                return;
            } catch (JSONException e) {
                Logger.error(logTag, strings[28], e);
                if (callDepth == 0) {
                    return;
                }
            }
        }
        if (action.equals(strings[29])) {
            this.sendVariableKeys();
            if (callDepth == 0) {
                return;
            }
        }
        if (action.equals(strings[24])) {
            // optInt yields 0 for a missing field. A value of 8 stops the hub for good and logs a
            // notice; for example, a value of 3 or a missing field instead logs the command and
            // resets the transport.
            if (command.optInt(strings[27]) == 8) {
                this.stop();
                String delegatePostfix = "";
                // Calling equals on the table entry rather than on the delegate means a null
                // delegate compares unequal instead of throwing.
                if (!strings[7].equals(transport.getDelegate())) {
                    delegatePostfix = strings[9] + transport.getDelegate();
                }
                String killMessage = strings[6] + delegatePostfix + strings[13];
                Logger.info(logTag, killMessage);
                if (callDepth == 0) {
                    return;
                }
            }
            Logger.verbose(logTag, strings[36] + command);
            transport.reset();
            if (callDepth == 0) {
                return;
            }
        }
        // Fallback for unrecognised actions: log the whole command and reset the connection.
        Logger.verbose(logTag, strings[23] + command);
        transport.reset();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void sendMessage(JSONObject json) {
        // Every payload sent this way is nested under a key next to a type tag. sendVariableKeys
        // and sendVariables skip this envelope and call transport.send directly.
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(strings[59], strings[58]);
            wrapper.put(strings[57], json);
            transport.send(wrapper);
        } catch (JSONException e) {
            Logger.exception(logTag, strings[60], e);
        }
    }

    public void enqueue(JSONObject event) {
        // Before the flush command, events wait in the bounded queue; after it, they are sent at
        // once. With callDepth nonzero, a sent event is also added to the queue.
        if (this.isFlushing()) {
            this.sendMessage(event);
            if (callDepth == 0) {
                return;
            }
        }
        queue.add(event);
    }

    private void flushQueue() {
        // Replays queued items in order through sendMessage; when callDepth is nonzero, only the
        // first item is sent.
        for (JSONObject item : queue.items()) {
            this.sendMessage(item);
            if (callDepth != 0) {
                break;
            }
        }
    }

    public void logInfo(JSONObject command) {
        try {
            // A missing message field is caught and logged here rather than thrown to
            // handleCommand.
            String message = command.getString(strings[46]);
            String logMessage = strings[48] + message;
            Logger.trace(logTag, logMessage);
        } catch (JSONException e) {
            Logger.exception(logTag, strings[47], e);
        }
    }

    private void notSupported(JSONObject command) {
        throw new UnsupportedOperationException(strings[61]);
    }

    private void flushStore() {
        this.store.flushEvents();
    }

    /**
     * Sends directly rather than through enqueue, so the event goes out whether or not flushing
     * has started.
     */
    public void sendEvent(String eventName, EventPayload context, Map<String, Object> custom) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[64], strings[62]);
            payload.put(strings[63], eventName);
            payload.put(strings[65], context.getKey());
            payload.put(strings[67], new JSONObject(custom));

            this.sendMessage(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[66]);
        }
    }

    /**
     * Error keys, like times below, go through enqueue, so they are held in the queue until the
     * flush command arrives.
     */
    public void sendError(String key) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[55], strings[54]);
            payload.put(strings[53], key);

            this.enqueue(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[56]);
        }
    }

    public void sendTime(long time) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[50], strings[52]);
            payload.put(strings[51], time);

            this.enqueue(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[49]);
        }
    }

    public void sendAssignments(List<Assignment> assignments, final ExperimentSnapshot context) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[0], strings[3]);

            JSONArray jsonArray = new JSONArray();
            // Adds one entry per assignment with a non-null id; for example, ids 5, null and 7
            // give two entries when callDepth is 0. With callDepth nonzero, a null id is included
            // and the loop stops after the first entry.
            for (Assignment assignment : assignments) {
                final Long id = assignment.getId();
                if (id != null || callDepth != 0) {
                    jsonArray.put(new AssignmentEntry(this, id, assignment, context));
                    if (callDepth != 0) {
                        break;
                    }
                }
            }

            payload.put(strings[1], jsonArray);

            this.sendMessage(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[2]);
        }
    }

    private void sendVariableKeys() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[40], strings[38]);

            JSONArray jsonArray = new JSONArray();
            // Sends only the attribute names for the current scope, not their values.
            for (String name : store.getAttributesFor(AttributeScope.current()).keySet()) {
                jsonArray.put(name);
                if (callDepth != 0) {
                    break;
                }
            }

            payload.put(strings[39], jsonArray);

            this.transport.send(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[41]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[42], strings[44]);

            JSONArray jsonArray = new JSONArray();
            // Pairs each registered variable with the name and value read through VariableAccessor
            // at the time of sending; callDepth nonzero stops both loops after the first variable.
            for (List<ApptimizeVar> vars : VariableRegistry.getAll().values()) {
                for (ApptimizeVar apptimizeVar : vars) {
                    final String varName = VariableAccessor.getName(apptimizeVar);
                    final Object varValue = VariableAccessor.getValue(apptimizeVar);

                    jsonArray.put(new VariableEntry(this, apptimizeVar, varName, varValue));
                    if (callDepth != 0) {
                        break;
                    }
                }
                if (callDepth != 0) {
                    break;
                }
            }

            payload.put(strings[43], jsonArray);

            this.transport.send(payload);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[45]);
        }
    }

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each table entry is decoded once at class load; the loop bound comes from this array, so
        // the encoded array needs at least 68 entries.
        final String[] strings0 = new String[68];
        for (int index = 0; index < strings0.length; index++) {
            strings0[index] = decode(encoded[index]);
        }

        strings = strings0;
        // Set after the table is built; it is the simple class name that every Logger call in this
        // class uses.
        logTag = EventHub.class.getSimpleName();
    }

    // XORs every character with a five-value rotating key; an empty string decodes to "".
    private static String decode(String s) {
        char[] a0 = s.toCharArray();
        int i0 = 0;
        while (i0 < a0.length) {
            int key;
            // The key depends only on the character's position modulo 5; for example, position 7
            // uses the case 2 key.
            switch (i0 % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 78;
                    break;
            }
            a0[i0] = (char) (a0[i0] ^ key);
            i0++;
        }
        // Interning makes equal decoded strings share one canonical instance.
        return new String(a0).intern();
    }

    /**
     * Public, static and mutable, so it is shared by every instance. Every callDepth check above
     * reads it, so changing it from 0 changes how dispatch, the queue replay and the list loops
     * proceed.
     */
    public static int callDepth = 0;
}
