/*
 * Callbacks for test enrollments, identified by test id, and for tracked events with payload and
 * arguments.
 */
package com.apptimize;

import java.util.Map;

/**
 * Watches the engine's test enrollments and tracked events.
 */
interface ExperimentObserver {
    void onEnrolled(long testId);

    void onEvent(String event, EventPayload type, Map<String, Object> args);
}
