/*
 * Condition value source that yields the user's experiment list from the snapshot and writes
 * itself out under the list key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's experiment exposures, a list of attribute maps, compared by map-matching conditions.
 */
class ListValueSource extends ValueSource {
    ListValueSource(String list) {
        super(list);
    }

    @Override
    Object resolve(ExperimentSnapshot ctx) {
        // The name given at construction plays no part in the lookup; the whole list is returned.
        return ctx.getExperiments();
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put("list", name);
    }
}
