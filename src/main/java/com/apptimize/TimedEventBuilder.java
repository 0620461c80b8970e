/*
 * Fluent builder that collects an event's start and end times and then builds a TimedEvent from
 * itself; setters return self() so chained calls keep the subclass's type.
 */
package com.apptimize;

/**
 * Builder of {@link TimedEvent}s: an action with its start and end time.
 *
 * @param <T> implementing builder type
 */
abstract class TimedEventBuilder<T extends TimedEventBuilder<T>> extends AbstractBuilder<T, TimedEvent> {
    private long startTime;
    private long endTime;

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** @return the time from start to end, 0 while the end is not set */
    public long getElapsedTime() {
        // Clamped at zero: with the end unset (0) and a start of 1000, end minus start is -1000,
        // which becomes 0.
        return Math.max(0, endTime - startTime);
    }

    @Override
    public TimedEvent build() {
        return new TimedEvent(this);
    }
}
