package com.apptimize;

public class EventBuilder extends AbstractConfigBuilderD<EventBuilder> {
    @Override
    public EventBuilder self() {
        return this;
    }
}
