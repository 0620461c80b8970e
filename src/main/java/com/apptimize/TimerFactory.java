/*
 * Creates resettable timers that run the given task on the shared scheduled executor from
 * AsyncExecutors.
 */
package com.apptimize;

/**
 * Builds the timers that delay lifecycle transitions.
 */
public class TimerFactory {
    public ResettableTimer createTimer(Runnable task) {
        return new ResettableTimer(AsyncExecutors.scheduledExecutor, task);
    }
}
