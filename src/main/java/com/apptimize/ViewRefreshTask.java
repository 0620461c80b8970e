package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * On the UI thread: puts the current changes (the dashboard's preview, else the active tests) into the settings
 * and applies them to every tracked tree. When changes may have been removed, the views first get their own
 * values back.
 */
class ViewRefreshTask implements Runnable {
    final ActivityViewTracker tracker;
    final boolean removal;

    ViewRefreshTask(ActivityViewTracker tracker, boolean removal) {
        this.tracker = tracker;
        this.removal = removal;
    }

    @Override
    public void run() {
        List<ActiveTest> tests = tracker.stateTracker.getPreview();
        if (tests == null) {
            tests = tracker.lifecycleSource.getActiveTests();
        }
        ActiveTest.applyAll(tests, tracker.settings);
        for (ViewState state : tracker.getAllStates()) {
            if (removal) {
                state.update(true, Collections.<ExperimentSource>emptySet());
            }
            state.apply(tracker.settings);
        }
        tracker.stateTracker.refresh();
    }
}
