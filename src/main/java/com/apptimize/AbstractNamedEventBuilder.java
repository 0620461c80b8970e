/*
 * Base of builders for NamedEvent that hold a label, a source payload and a parameter map; each
 * setter stores its value and returns self() so calls chain, and build passes the whole builder to
 * the event's constructor.
 */
package com.apptimize;

import java.util.Map;

public abstract class AbstractNamedEventBuilder<T extends AbstractNamedEventBuilder<T>> extends AbstractBuilder<T,NamedEvent> {
    String label;
    EventPayload source;
    Map<String,Object> params2;

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setSource(EventPayload source) {
        this.source = source;
        return self();
    }

    public T setParams2(Map<String,Object> params2) {
        this.params2 = params2;
        return self();
    }


    @Override
    public NamedEvent build() {
        return new NamedEvent(this);
    }
}
