/*
 * Resolves to its stored text whatever the snapshot, and writes itself back as {"static": text}.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed value written in the condition itself.
 */
class StaticValueSource extends ValueSource {
    StaticValueSource(String value) {
        super(value);
    }

    @Override
    Object resolve(ExperimentSnapshot ctx) {
        return name;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put("static", name);
    }
}
