/*
 * Holds the hook that runs after a lifecycle callback during which the SDK was disabled; it does
 * nothing and cannot be instantiated.
 */
package com.apptimize;

/**
 * Runs after a lifecycle callback during which the SDK was disabled (its {@link ActivityFilter} blocked).
 */
final class LifecycleTasks {
    private LifecycleTasks() {
    }

    /** A disable finishes its clean-up before it returns (Apptimize.foregroundTracker), so nothing is left to run here. */
    static void execute() {
    }
}
