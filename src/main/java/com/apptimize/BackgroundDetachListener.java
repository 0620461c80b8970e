/*
 * When the app goes to the background, takes the activity held by the tracker's manager queue and,
 * if there is one, releases its state, then reports it stopped; coming to the foreground does
 * nothing.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The app went to the background: its activity is no longer shown and is detached.
 */
class BackgroundDetachListener implements ForegroundListener {
    final ActivityViewTracker tracker;

    BackgroundDetachListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAppBackground() {
        Activity activity = tracker.manager.queue.getActivity();
        if (activity != null) {
            tracker.releaseActivityState(activity);
            tracker.onActivityStopped(activity);
        }
    }

    @Override
    public void onAppForeground(Activity activity) {
    }
}
