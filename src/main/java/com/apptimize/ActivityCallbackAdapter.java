/*
 * Passes every activity given to onActivityAvailable straight to the tracker's handleActivity,
 * adding no filtering or state of its own.
 */
package com.apptimize;

import android.app.Activity;

/*
Forwards activity callbacks to the ActivityTracker.
 */
class ActivityCallbackAdapter implements ActivityAvailableCallback {
    final ActivityTracker tracker;

    ActivityCallbackAdapter(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityAvailable(Activity activity) {
        tracker.handleActivity(activity);
    }
}
