/*
 * Forwards a view event name to the lifecycle source, which logs it as a named event.
 */
package com.apptimize;

/**
 * Dispatches the events that views' states name (their actions, and the targets bound to them) as named events
 * through the experiment engine.
 */
class ViewActionDispatcher {
    final ActivityViewTracker tracker;

    ViewActionDispatcher(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    void dispatch(String event) {
        // Null or empty names are logged at debug level and dropped.
        if (event == null || event.isEmpty()) {
            Logger.debug(ActivityViewTracker.logTag, "view event without a name");
            return;
        }
        tracker.lifecycleSource.logEventName(event);
    }
}
