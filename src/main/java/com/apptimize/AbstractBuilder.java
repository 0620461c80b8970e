package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * General Builder for Tracking Entities.
 *
 *
 * @param <T> Builder Type to support inheritance style builders.
 * @param <E> event type this builder creates
 */
public abstract class AbstractBuilder<T extends AbstractBuilder<T,E>,E extends BaseEvent>
        implements Serializable {

    private static final long serialVersionUID = 0L;

    long minTime,
            maxTime,
            delay,
            period,
            timeout;

    Map<String,Object> params;

    protected AbstractBuilder() {}

    /**
     * Override in subclass to allow method chaining.
     *
     * @return this builder
     */
    protected abstract T self();

    /**
     * Sets the minimum time.
     *
     * @param minTime the minimum time
     * @return this builder
     */
    public T setMinTime(long minTime) {
        this.minTime = minTime;
        return self();
    }

    /**
     * Sets the maximum time.
     *
     * @param maxTime the maximum time
     * @return this builder
     */
    public T setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        return self();
    }

    /**
     * Sets the delay.
     *
     * @param delay the delay.
     * @return this builder
     */
    public T setDelay(long delay) {
        this.delay = delay;
        return self();
    }


    /**
     * Sets the period.
     *
     * @param period the period.
     * @return this builder
     */
    public T setPeriod(long period) {
        this.period = period;
        return self();
    }

    /**
     * Sets the timeout.
     *
     * @param timeout the timeout.
     * @return this builder
     */
    public T setTimeout(long timeout){
        this.timeout =timeout;
        return self();
    }

    /**
     * Store additional information about the event being tracked.
     *
     * @param params Map of properties
     * @return this builder
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    /**
     * Convert configured options into a BaseEvent object.
     *
     * @return an event
     */
    public abstract E build();

    /**
     * The delay associated with this event configuration
     *
     * @return delay this event configuration is applied with.
     */
    public long getDelay() {
        return delay;
    }

    /**
     * The period associated with this event configuration
     *
     * @return period this event configuration is applied with.
     */
    public long getPeriod() {
        return this.period;
    }

}
