/*
 * Hands the activity of each foreground event to the view tracker as attached; background events
 * are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The app came to the front with this activity: it is attached and tracked.
 */
class ForegroundAttachListener implements ForegroundListener {
    final ActivityViewTracker tracker;

    ForegroundAttachListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAppBackground() {
    }

    @Override
    public void onAppForeground(Activity activity) {
        tracker.onActivityAttached(activity);
    }
}
