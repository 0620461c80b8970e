/*
 * A Runnable holding its tracker; each run calls moveToBackground, so the timer decides when the
 * move happens.
 */
package com.apptimize;

/**
 * Fired by the background timer of {@link ActivityLifecycleTracker}: completes the pending move to the background.
 */
class BackgroundTimerTask implements Runnable {
    final ActivityLifecycleTracker tracker;

    BackgroundTimerTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.moveToBackground();
    }
}
