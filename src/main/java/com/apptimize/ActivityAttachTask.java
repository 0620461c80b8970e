/*
 * Wires the view tracker to the activity now at the front: it takes the attached activity from the
 * queue, makes sure that activity has view state, attaches the layout listeners to its window's
 * decor view and queues the activity's bindings as lifecycle events.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * On the UI thread once an activity came to the front: tracks it (unless explicit enabling leaves it out), follows
 * its layout, applies its changes and reports it as shown.
 */
class ActivityAttachTask implements Runnable {
    final ActivityViewTracker tracker;

    ActivityAttachTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.manager.queue.getActivity();
        // Returns early when nothing is attached, the activity has no window yet or tracking
        // leaves it out, so getDecorView is only reached with a window present.
        if (activity == null || activity.getWindow() == null || !tracker.isActivityTracked(activity)) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        ViewState state = tracker.getOrCreateActivityState(activity);
        tracker.attachLayoutListeners(state, decor);
        tracker.lifecycleSource.enqueueEvents(tracker.getActivityBindings(activity));
    }
}
