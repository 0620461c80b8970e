package com.apptimize;

public abstract class AbstractEventConfigBuilder<T extends AbstractEventConfigBuilder<T>> extends AbstractBuilder<T, EventConfig> {

    @Override
    public EventConfig build() {
        return new EventConfig(this);
    }

}
