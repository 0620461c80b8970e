/*
 * Runs after the preview images have loaded. It applies the previewed tests only if the settings'
 * current id still equals the round this task was created with, and then refreshes the tracker.
 */
package com.apptimize;

import java.util.List;

/**
 * The images of the dashboard's previewed tests are loaded: the preview applies, unless the settings moved on to
 * another round meanwhile.
 */
class PreviewImagesLoadedTask implements Runnable {
    final ActivityViewTracker tracker;
    final Integer round;
    final List<ActiveTest> experiments;

    PreviewImagesLoadedTask(ActivityViewTracker tracker, Integer round, List<ActiveTest> experiments) {
        this.tracker = tracker;
        this.round = round;
        this.experiments = experiments;
    }

    @Override
    public void run() {
        if (!round.equals(tracker.settings.getCurrentId())) {
            Logger.debug(ActivityViewTracker.logTag, "changes moved on while the preview images loaded");
            return;
        }
        // The preview is stored before refresh runs, so the refresh sees it.
        tracker.stateTracker.setPreview(experiments);
        tracker.refresh();
    }
}
