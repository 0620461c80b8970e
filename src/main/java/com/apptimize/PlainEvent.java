/*
 * An event subclass that names itself "event", has type EVENT and adds nothing beyond what
 * BaseEvent takes from the builder.
 */
package com.apptimize;

/**
 * A plain event; all it carries are the common fields (its parameters).
 */
class PlainEvent extends BaseEvent {

    PlainEvent(AbstractPlainEventBuilder<?> builder) {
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
