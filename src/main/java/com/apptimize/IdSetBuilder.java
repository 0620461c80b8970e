package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Template Builder for id set tracking events.
 *
 * @param <T> Builder Type to support inheritance style builders.
 */
public abstract class IdSetBuilder<T extends IdSetBuilder<T>> extends AbstractBuilder<T,IdSetEvent> {

    Set<Long> ids;

    /**
     * User and/or Group ids.
     *
     * @param ids user and/or group ids.
     * @return this builder.
     */
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    /**
     * Accepts a map of extras, which this builder does not store.
     *
     * @param additionalExtras Map of properties
     * @return this builder.
     */
    public T withExtras(Map<String, Object> additionalExtras) {
        return self();
    }

    /**
     * Build an id set tracking event.
     *
     * @return the configured {@link IdSetEvent}.
     */
    @Override
    public IdSetEvent build() {
        return new IdSetEvent(this);
    }
}
