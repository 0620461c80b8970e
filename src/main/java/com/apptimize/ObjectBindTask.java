/*
 * Runs when an activity is available. Unless the object is explicitly marked false, it fetches or
 * creates the object's view state for the experiment, hooks layout listeners on the view, and
 * queues the object's bindings for that experiment on the lifecycle source.
 */
package com.apptimize;

import android.view.View;

/**
 * Once an activity is on screen: tracks a view that an object shows for an experiment, unless the object belongs
 * to an activity that is not tracked, and reports it as shown.
 */
class ObjectBindTask implements Runnable {
    final ActivityViewTracker tracker;
    final Object object;
    final View view;
    final Integer experimentId;

    ObjectBindTask(ActivityViewTracker tracker, Object object, View view, Integer experimentId) {
        this.tracker = tracker;
        this.object = object;
        this.view = view;
        this.experimentId = experimentId;
    }

    @Override
    public void run() {
        // Only an explicit false stops the binding; an object with no entry (null) or with true
        // goes on.
        if (Boolean.FALSE.equals(tracker.visibilityByObject.get(object))) {
            return;
        }
        ViewState state = tracker.getOrCreateObjectState(object, view, experimentId);
        tracker.attachLayoutListeners(state, view);
        tracker.lifecycleSource.enqueueEvents(tracker.getObjectBindings(object, experimentId));
    }
}
