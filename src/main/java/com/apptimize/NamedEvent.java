/*
 * Event that writes its payload kind and arguments into its JSON, and can restore them and its
 * label from stored JSON.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named event of a kind ({@link EventPayload}) with its arguments; its name is its label.
 */
class NamedEvent extends BaseEvent {
    private String label;
    private EventPayload source;
    private Map<String, Object> args;

    NamedEvent(AbstractNamedEventBuilder<?> builder) {
        super(builder);
        label = builder.label;
        source = builder.source;
        // The arguments are copied, so later changes to the builder's map do not alter the event.
        args = builder.params2 == null ? null : new HashMap<String, Object>(builder.params2);
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // The label is not written here, since it serves as the event name; fields that are null
        // are left out.
        if (source != null) {
            json.put("source", source.getKey());
        }
        if (args != null) {
            json.put("args", new JSONObject(args));
        }
    }

    @Override
    protected void readFields(JSONObject json) {
        // Each field keeps its current value when the stored JSON lacks it or when fromKey gives
        // null for the stored source.
        label = json.optString(KEY_NAME, label);
        EventPayload stored = EventPayload.fromKey(json.optString("source"));
        source = stored != null ? stored : source;
        JSONObject storedArgs = json.optJSONObject("args");
        args = storedArgs != null ? JsonMapper.toMap(storedArgs) : args;
    }

    @Override
    protected String getEventName() {
        return label;
    }

    @Override
    protected int getEventType() {
        return REQUEST;
    }
}
