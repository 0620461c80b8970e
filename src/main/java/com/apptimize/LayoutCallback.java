/*
 * Forwards a layout change in a tracked subtree to the tracker's state refresh.
 */
package com.apptimize;

/**
 * A tracked subtree changed its layout: the dashboard gets the view tree again.
 */
class LayoutCallback {
    final ActivityViewTracker tracker;

    LayoutCallback(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Called by NodeOwner after it posts a node's processing.
     */
    void onLayoutChanged() {
        tracker.stateTracker.refresh();
    }
}
