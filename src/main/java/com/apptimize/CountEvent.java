/*
 * Count event that adds a limit to the base event. The limit is written as "limit" in JSON and
 * read back from it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A counting event with its limit.
 */
class CountEvent extends BaseEvent {
    private int limit;

    CountEvent(CountedBuilder<?> builder) {
        super(builder);
        limit = builder.limit;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("limit", limit);
    }

    @Override
    protected void readFields(JSONObject json) {
        // When the key is missing, the limit already held, first the builder's, is kept rather
        // than reset to zero.
        limit = json.optInt("limit", limit);
    }

    @Override
    protected String getEventName() {
        return "count";
    }

    @Override
    protected int getEventType() {
        return COUNT;
    }
}
