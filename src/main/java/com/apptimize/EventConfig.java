package com.apptimize;

import org.json.JSONObject;

/**
 * A plain event; all it carries are the common fields (its parameters).
 */
class EventConfig extends BaseEvent {

    EventConfig(AbstractEventConfigBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject json) {
    }

    @Override
    protected void readFields(JSONObject json) {
    }

    @Override
    protected String getEventName() {
        return "event";
    }

    @Override
    protected int getEventType() {
        return EVENT;
    }
}
