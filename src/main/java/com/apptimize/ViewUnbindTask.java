package com.apptimize;

/**
 * On the UI thread after a produced view is gone: runs its end actions, stops following it and forgets it.
 */
class ViewUnbindTask implements Runnable {
    final ActivityViewTracker tracker;
    final UiEvent event;

    ViewUnbindTask(ActivityViewTracker tracker, UiEvent event) {
        this.tracker = tracker;
        this.event = event;
    }

    @Override
    public void run() {
        ViewState state = tracker.viewStates.getState(event);
        if (state != null) {
            state.end();
        }
        tracker.viewStates.remove(event);
        tracker.stateTracker.refresh();
    }
}
