/*
 * Runnable that takes the current activity from the manager's queue and, only if there is one,
 * hands it to the state tracker.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Once an activity is on screen: sends the dashboard its view tree.
 */
class TrackStartTask implements Runnable {
    final ActivityViewTracker tracker;

    TrackStartTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.manager.queue.getActivity();
        if (activity != null) {
            tracker.stateTracker.handleActivity(activity);
        }
    }
}
