package com.apptimize;

/**
 * Names of the SDK's own lifecycle events.
 */
final class Event {
    static final String INITIALIZED = "sdk_initialized";

    private Event() {
    }
}
