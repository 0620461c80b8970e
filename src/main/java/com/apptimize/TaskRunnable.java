package com.apptimize;

/* package */ class TaskRunnable implements Runnable {
    final ActivityLifecycleTracker2 tracker;

    /* package */ TaskRunnable(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchForeground();
    }
}
