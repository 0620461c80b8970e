/*
 * Holds a dashboard message until an activity is available, then has the handler's
 * ActivityViewTracker apply the experiment data in that message to the activity.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The dashboard's tests to preview, handed over once an activity is on screen.
 */
class PendingPreviewTask implements ActivityAvailableCallback {
    final ViewCommandHandler forwarder;
    final JSONObject message;

    PendingPreviewTask(ViewCommandHandler forwarder, JSONObject message) {
        this.forwarder = forwarder;
        this.message = message;
    }

    @Override
    public void onActivityAvailable(Activity activity) {
        forwarder.tracker.applyExperimentData(activity, message);
    }
}
