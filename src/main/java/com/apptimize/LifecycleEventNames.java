/*
 * Holds the event name the SDK uses once it has initialized; the class cannot be instantiated.
 */
package com.apptimize;

/**
 * Names of the SDK's own lifecycle events.
 */
final class LifecycleEventNames {
    static final String INITIALIZED = "sdk_initialized";

    private LifecycleEventNames() {
    }
}
