package com.apptimize;

import android.app.Activity;

/**
 * Feeds the activity events of {@link ActivityEventSource} to an {@link ForegroundTracker}.
 */
class LifecycleListener implements ActivityListener {
    final ForegroundTracker tracker;

    LifecycleListener(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.trackActivityStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.trackActivityStop(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.trackActivityStop(activity);
    }
}
