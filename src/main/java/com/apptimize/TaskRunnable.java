package com.apptimize;

/* package */ class TaskRunnable implements Runnable {
    final ForegroundTracker tracker;

    /* package */ TaskRunnable(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchForeground();
    }
}
