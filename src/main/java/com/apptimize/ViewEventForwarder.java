package com.apptimize;

import android.view.View;

/**
 * Forwards view event callbacks to an ActivityViewTracker.
 */
/* package */ class ViewEventForwarder  implements ViewEventListener {
    final ActivityViewTracker tracker;

    private ViewEventForwarder(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewEvent(ViewInfo info, View context) {
        tracker.onViewEvent(info, context);
    }

    @Override
    public void onEvent(ViewInfo info) {
        tracker.onEvent(info);
    }
}
