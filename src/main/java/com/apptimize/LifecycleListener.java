package com.apptimize;

import android.app.Activity;

/**
 * Feeds the activity events of {@link ActivityHooks2} to an {@link ActivityLifecycleTracker2}.
 */
class LifecycleListener implements ActivityListener {
    final ActivityLifecycleTracker2 tracker;

    LifecycleListener(ActivityLifecycleTracker2 tracker) {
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
