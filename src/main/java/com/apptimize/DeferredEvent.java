/*
 * Captures a config event with its value and primitive flag so the engine can send it later on
 * another thread, exactly as it would have been sent from the caller.
 */
package com.apptimize;

/**
 * Sends a config event through the engine off the caller's thread.
 */
final class DeferredEvent implements Runnable {
    final ExperimentEngine owner;
    final ConfigRecord record;
    final String event;
    final String value;
    final boolean isPrimitiveValue;

    DeferredEvent(ExperimentEngine owner, ConfigRecord record, String event, String value, boolean isPrimitiveValue) {
        this.owner = owner;
        this.record = record;
        this.event = event;
        this.value = value;
        this.isPrimitiveValue = isPrimitiveValue;
    }

    @Override
    public void run() {
        owner.sendEventWithFlag(record, event, value, isPrimitiveValue);
    }
}
