/*
 * Reacts to every enrollment change by asking the view tracker to post an update, so shown views
 * pick up the changed variants.
 */
package com.apptimize;

/**
 * The tests the user is in may have changed: the views get the new changes (and lose the dropped ones).
 */
class ContentCallback implements EnrollListener {
    final ActivityViewTracker tracker;

    ContentCallback(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onEnrollmentChanged() {
        tracker.postUpdate(true);
    }
}
