package com.apptimize;

/**
 * Builder for counting events, identifying the properties to be wrapped by {@link CountEvent}.
 *
 * @param <T> implementing builder type
 */
public abstract class CountedBuilder<T extends CountedBuilder<T>> extends AbstractBuilder<T,CountEvent> {

    int limit;

    /**
     * Apply an event limit.
     *
     * @param limit the event limit
     * @return this builder
     */
    public T setLimit(int limit) {
        this.limit=limit;
        return self();
    }

    /**
     * Construct the configured counting event.
     *
     * {@inheritDoc}
     */
    @Override
    public CountEvent build() {
        return new CountEvent(this);
    }

}
