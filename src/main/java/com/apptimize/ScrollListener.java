/*
 * Scroll callback registered on a view tree observer: every scroll change calls the tracker's
 * state tracker refresh, with no throttling here.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * A tracked window scrolled: the dashboard gets the view tree again.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityViewTracker tracker;

    ScrollListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.stateTracker.refresh();
    }
}
