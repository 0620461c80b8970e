/*
 * Owns the timer that asks the engine for an upload, and builds and sends the upload body.
 * schedule and sendNewUser only set that timer, and only after attach has given it an engine. When
 * the timer fires it calls engine.scheduleUpload, which leads back to upload. upload serializes
 * app key, device id, config version, test ids, session values, both attribute maps, two
 * timestamps and the events into one JSON body, then tries the addresses in order.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the engine's events: an upload runs a flush interval after the first event that follows the last one
 * (the app's properties may set the interval), at once for a new user, and goes to the addresses the config
 * names for results.
 */
final class EventUploader {
    private static final String TAG = EventUploader.class.getSimpleName();
    static final long DEFAULT_FLUSH_INTERVAL_MS = 15000L;

    private final String appKey;
    private final String deviceId;
    private final ApptimizeHttpClient client;
    private final SessionInfo sessionInfo;
    private final long flushIntervalMs;
    private final ResettableTimer timer;
    /**
     * Set by attach. The timer's task uses it directly, which is why scheduleIn does nothing while
     * it is null.
     */
    private ExperimentEngine engine;

    EventUploader(String appKey, String deviceId, ApptimizeHttpClient client, SessionInfo sessionInfo,
                 Properties properties, Environment env) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.client = client;
        this.sessionInfo = sessionInfo;
        Long interval = ApptimizeBridge.getFlushIntervalMs(properties);
        // Only a positive property value is used. Example: absent or 0 gives 15000; 5000 gives
        // 5000.
        this.flushIntervalMs = interval != null && interval > 0 ? interval : DEFAULT_FLUSH_INTERVAL_MS;
        this.timer = env.getTimerFactory().createTimer(new Runnable() {
            @Override
            public void run() {
                // Fires on the timer's thread and only hands the upload to the engine's thread
                // pool.
                engine.scheduleUpload();
            }
        });
    }

    synchronized void attach(ExperimentEngine engine) {
        this.engine = engine;
    }

    /** Schedules an upload one flush interval from now, unless one is already due. */
    synchronized void schedule() {
        scheduleIn(flushIntervalMs);
    }

    /** Uploads as soon as possible, so the server learns of the (new) user. */
    synchronized void sendNewUser() {
        // A zero delay makes the timer fire as soon as it can.
        scheduleIn(0);
    }

    synchronized void shutdown() {
        timer.cancel();
    }

    private void scheduleIn(long delayMs) {
        // Before attach, any request to schedule is dropped, not kept for later.
        if (engine != null) {
            timer.schedule(delayMs);
        }
    }

    /**
     * Sends the events with the user's state to the first address (of {@code addresses}) that takes them.
     *
     * @return the connection of the accepted upload, or null when no address took it
     */
    HttpURLConnection upload(List<String> addresses, ExperimentState state, RefreshResult payload,
                             Map<String, Object> defaultAttributes, Map<String, Object> customAttributes,
                             long attributesTime, List<JSONObject> events, SyncSnapshot snapshot) {
        String body;
        try {
            JSONObject content = new JSONObject();
            content.put("appKey", appKey);
            content.put("deviceId", deviceId);
            content.put("configVersion", state.getConfig().getVersion());
            content.put("testIds", new JSONArray(state.getTestIds()));
            // activeTestIds is sent only when a snapshot exists; testIds from the state is always
            // sent.
            if (snapshot != null) {
                content.put("activeTestIds", new JSONArray(snapshot.getIds()));
            }
            content.put("session", new JSONObject(sessionInfo.getSessionData().getResolvedValues()));
            content.put("defaultAttributes", new JSONObject(defaultAttributes));
            content.put("customAttributes", new JSONObject(customAttributes));
            content.put("attributesTime", attributesTime);
            content.put("metricsTime", payload.getTimestamp());
            content.put("events", new JSONArray(events));
            body = new ContextJson(new RequestContext(client.connectivity, deviceId, content)).toString();
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build the upload", e);
            return null;
        }
        // The first address that returns a connection wins and later addresses are not tried. An
        // empty list returns null.
        for (String address : addresses) {
            Logger.debug(TAG, "Uploading " + events.size() + " events to " + address);
            HttpURLConnection connection = client.upload(address, body);
            if (connection != null) {
                return connection;
            }
        }
        return null;
    }
}
