/*
 * Forwards engine notifications to the dashboard through the hub, sending enrollments as time
 * messages and tracked events with their arguments.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Passes the engine's enrollments and tracked events on to the dashboard through the {@link EventHub}.
 */
final class DashboardObserver implements ExperimentObserver {
    private final EventHub hub;

    DashboardObserver(EventHub hub) {
        this.hub = hub;
    }

    @Override
    public void onEnrolled(long testId) {
        // The time is sent only when firstReport returns true for this test id.
        if (ReportedEnrollments.firstReport(testId)) {
            hub.sendTime(testId);
        }
    }

    @Override
    public void onEvent(String event, EventPayload type, Map<String, Object> args) {
        // Null arguments become an empty map, so the hub never receives null.
        hub.sendEvent(event, type, args != null ? args : Collections.<String, Object>emptyMap());
    }
}
