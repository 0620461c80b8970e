/*
 * Translates activity callbacks into the started and paused bookkeeping of an
 * ActivityLifecycleTracker. Start and stop add the activity to the started set and remove it,
 * pause and resume mark and unmark it as paused, and destruction undoes both. Only the call that
 * leaves the started set empty schedules the move to the background.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds the activity events of {@link ActivityEventSource} to an {@link ActivityLifecycleTracker}: the first started
 * activity brings the app to the foreground, the last stopped one schedules the move to the background.
 */
class LifecycleBridge implements ActivityListener {
    final ActivityLifecycleTracker tracker;

    LifecycleBridge(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.trackStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.untrackPaused(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.trackPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        untrackStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.untrackPaused(activity);
        untrackStarted(activity);
    }

    private void untrackStarted(Activity activity) {
        boolean last;
        synchronized (tracker) {
            // Removal and the emptiness check share one lock, so only one call can see the set go
            // empty. remove is false for an activity not in the set, so a stop followed by a
            // destroy of the same activity schedules only once.
            last = tracker.startedActivities.remove(activity) && tracker.startedActivities.isEmpty();
        }
        if (last) {
            // Called outside the lock.
            tracker.scheduleBackground(tracker.isCalledFromWatchedMethod());
        }
    }
}
