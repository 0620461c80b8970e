/*
 * Records a config together with its app key, value, tracking key, recording identity, a set of
 * test ids and a millisecond timestamp. The public constructor stamps the current time. fromJson
 * restores a saved timestamp, and toJson writes the same keys that fromJson reads, so a state can
 * round-trip through JSON. Instances are immutable. withTestIds swaps only the id set and keeps
 * the original timestamp.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config the engine holds and where it came from: the app key, the value and tracking key it was received
 * with, the process that recorded it, when, and the variant ids forced for the user.
 */
class ExperimentState {
    private final String appKey;
    private final String value;
    private final String trackingKey;
    private final String identity;
    private final ConfigRecord config;
    private final Set<Long> testIds;
    private final long timestamp;

    ExperimentState(String appKey, String value, String trackingKey, String identity, ConfigRecord config,
                    Set<Long> testIds) {
        // Takes the timestamp from the wall clock at construction time.
        this(appKey, value, trackingKey, identity, config, testIds, System.currentTimeMillis());
    }

    private ExperimentState(String appKey, String value, String trackingKey, String identity, ConfigRecord config,
                            Set<Long> testIds, long timestamp) {
        this.appKey = appKey;
        this.value = value;
        this.trackingKey = trackingKey;
        this.identity = identity;
        this.config = config;
        // The ids are copied and wrapped read-only, so later changes to the caller's set do not
        // leak in. A null set throws NullPointerException here.
        this.testIds = Collections.unmodifiableSet(new HashSet<>(testIds));
        this.timestamp = timestamp;
    }

    static ExperimentState fromJson(JSONObject json, Environment env) throws JSONException {
        Set<Long> ids = new HashSet<>();
        // testIds, config and timestamp are required, and a missing one makes fromJson throw
        // JSONException. The four string fields are optional.
        JSONArray array = json.getJSONArray("testIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        // optString with a null fallback turns an absent string field into null, which matches
        // toJson omitting null fields.
        return new ExperimentState(json.optString("appKey", null), json.optString("value", null),
                json.optString("trackingKey", null), json.optString("identity", null),
                ConfigRecord.parse(json.getJSONObject("config"), env), ids, json.getLong("timestamp"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so a null field is left out of the JSON rather than written as
        // a null entry.
        json.putOpt("appKey", appKey);
        json.putOpt("value", value);
        json.putOpt("trackingKey", trackingKey);
        json.putOpt("identity", identity);
        json.put("config", config.toJson());
        json.put("testIds", new JSONArray(testIds));
        json.put("timestamp", timestamp);
        return json;
    }

    ExperimentState withTestIds(Set<Long> ids) {
        // The original timestamp is kept, so swapping ids does not make the state look newly
        // recorded.
        return new ExperimentState(appKey, value, trackingKey, identity, config, ids, timestamp);
    }

    ConfigPayload getConfig() {
        return config;
    }

    String getValue() {
        return value;
    }

    String getTrackingKey() {
        return trackingKey;
    }

    /** @return the process that recorded this state */
    String getIdentity() {
        return identity;
    }

    /** @return a copy of the forced variant ids */
    Set<Long> getTestIds() {
        // Callers get a mutable copy, which they can change without affecting this state's
        // read-only set.
        return new HashSet<>(testIds);
    }

    Long getTimestamp() {
        // The primitive timestamp is autoboxed, so this never returns null.
        return timestamp;
    }
}
