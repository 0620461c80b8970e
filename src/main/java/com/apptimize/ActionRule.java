/*
 * Parses one view action from JSON into a ValueKey whose key is the "event" value and whose label
 * is the "when" value, with the optional "id" going to the superclass.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a view: the event to dispatch, and when (its label).
 * <pre>{"id": 71, "when": "start", "event": "banner_shown"}</pre>
 */
class ActionRule extends ValueKey {
    private final String label;
    private final String key;

    private ActionRule(Long outerId, String label, String key) {
        super(outerId);
        this.label = label;
        this.key = key;
    }

    static ActionRule fromJson(JSONObject json) throws JSONException {
        // A missing "id" gives a null outer id, while a missing "when" or "event" makes getString
        // throw JSONException out of fromJson.
        return new ActionRule(json.has("id") ? json.getLong("id") : null, json.getString("when"),
                json.getString("event"));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
