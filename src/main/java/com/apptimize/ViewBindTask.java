/*
 * Runnable posted with a UI event and its view. When run, it resolves the activity and checks that
 * the activity is still tracked, then finds or creates the view state, attaches layout listeners
 * and queues the view's bindings as events.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * On the UI thread after a hooked object produced a view: tracks the view under the object's activity, follows
 * its layout, applies its changes and reports it as shown.
 */
class ViewBindTask implements Runnable {
    final ActivityViewTracker tracker;
    final UiEvent event;
    final View view;

    ViewBindTask(ActivityViewTracker tracker, UiEvent event, View view) {
        this.tracker = tracker;
        this.event = event;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = event.getActivity();
        // The weakly held activity may have been collected; in that case the current activity from
        // the manager's queue is used instead.
        if (activity == null) {
            activity = tracker.manager.queue.getActivity();
        }
        if (activity == null || event.getSource() == null || !tracker.isActivityTracked(activity)) {
            return;
        }
        ViewState state = tracker.getOrCreateViewState(activity, event, view);
        tracker.attachLayoutListeners(state, view);
        tracker.lifecycleSource.enqueueEvents(tracker.getViewBindings(activity, event));
    }
}
