/*
 * JSON object for one variable's listing, with "name" and "value" filled in by the constructor.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app variable as the dashboard lists it: its name and current value.
 */
final class VariableEntry extends JSONObject {
    VariableEntry(EventHub hub, ApptimizeVar<?> variable, String name, Object value) throws JSONException {
        put("name", name);
        Object wrapped = JSONObject.wrap(value);
        // Where wrap returns null, JSONObject.NULL is stored instead, so the "value" key is always
        // present.
        put("value", wrapped == null ? JSONObject.NULL : wrapped);
    }
}
