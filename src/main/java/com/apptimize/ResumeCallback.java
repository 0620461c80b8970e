package com.apptimize;

import android.app.Activity;

/**
 * The app came to the front with this activity: it is attached and tracked.
 */
class ResumeCallback implements ActivityCallback {
    final ActivityViewTracker tracker;

    ResumeCallback(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onFirstForeground(Activity activity) {
        tracker.onActivityAttached(activity);
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        tracker.onActivityAttached(activity);
    }
}
