/*
 * Concrete EventBuilderBase; self returns this so chained calls keep type EventBuilder.
 */
package com.apptimize;

public class EventBuilder extends EventBuilderBase<EventBuilder> {
    @Override
    public EventBuilder self() {
        return this;
    }
}
