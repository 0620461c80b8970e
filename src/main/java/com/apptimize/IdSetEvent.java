/*
 * Carries a set of test ids under the event name "ids"; its static helpers also serve
 * IdReportEvent.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event about a set of test ids (e.g. those the user is enrolled in).
 */
class IdSetEvent extends BaseEvent {
    private Set<Long> ids;

    IdSetEvent(IdSetBuilder<?> builder) {
        super(builder);
        ids = copyOf(builder.ids);
    }

    static Set<Long> copyOf(Set<Long> ids) {
        // Always returns a new set, so later changes to the builder's set don't reach the event;
        // null becomes an empty set.
        return ids == null ? new HashSet<Long>() : new HashSet<Long>(ids);
    }

    static Set<Long> readIds(JSONObject json, Set<Long> fallback) {
        JSONArray array = json.optJSONArray("ids");
        // With no "ids" array the current set is kept, so a partial JSON object leaves the event's
        // ids as they were.
        if (array == null) {
            return fallback;
        }
        Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < array.length(); i++) {
            // optLong yields 0 for an element that can't be read as a number, and duplicates
            // collapse because the result is a set.
            ids.add(array.optLong(i));
        }
        return ids;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("ids", new JSONArray(ids));
    }

    @Override
    protected void readFields(JSONObject json) {
        ids = readIds(json, ids);
    }

    @Override
    protected String getEventName() {
        return "ids";
    }

    @Override
    protected int getEventType() {
        return ID_SET;
    }
}
