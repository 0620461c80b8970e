/*
 * Passes every global layout pass of a view tree on to a refresh of the tracker's ActivityTracker.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ActivityViewTracker tracker;

    LayoutChangeListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    public void onGlobalLayout() {
        tracker.stateTracker.refresh();
    }

}
