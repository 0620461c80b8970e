package com.apptimize;

/**
 * A plain event; all it carries are the common fields (its parameters).
 */
class EventConfig extends BaseEvent {

    EventConfig(AbstractEventConfigBuilder<?> builder) {
        super(builder);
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
