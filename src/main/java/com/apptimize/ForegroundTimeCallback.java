/*
 * Adds one to the engine's pending count each time the app comes to the front, and takes one away
 * when it leaves, then asks the engine to schedule an upload.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Counts this process's foreground time in the engine and uploads the events when the app leaves the foreground.
 */
final class ForegroundTimeCallback implements ActivityCallback {
    final ExperimentEngine owner;

    ForegroundTimeCallback(ExperimentEngine owner) {
        this.owner = owner;
    }

    @Override
    public void onFirstForeground(Activity activity) {
        owner.adjustPendingCount(1);
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        owner.adjustPendingCount(1);
    }

    @Override
    public void onBackground() {
        // The count is lowered before the upload is scheduled, so it already excludes this stay
        // when scheduleUpload runs.
        owner.adjustPendingCount(-1);
        owner.scheduleUpload();
    }
}
