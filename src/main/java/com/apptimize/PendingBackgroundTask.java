/*
 * Defers a background transition: running it makes the ForegroundTracker dispatch its background
 * handling.
 */
package com.apptimize;

/* package */ class PendingBackgroundTask implements Runnable {
    final ForegroundTracker tracker;

    /* package */ PendingBackgroundTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchBackground();
    }
}
