package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that spans a time window (ms), e.g. how long a screen element was shown.
 */
class WindowEvent extends BaseEvent {
    private long window;

    WindowEvent(WindowBuilder<?> builder) {
        super(builder);
        window = builder.window;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("window", window);
    }

    @Override
    protected void readFields(JSONObject json) {
        window = json.optLong("window", window);
    }

    @Override
    protected String getEventName() {
        return "window";
    }

    @Override
    protected int getEventType() {
        return WINDOW;
    }
}
