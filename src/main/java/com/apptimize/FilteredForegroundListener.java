/*
 * Wraps a foreground listener so that events are dropped while the filter blocks; a null filter
 * lets every event through.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards activity events to a delegate unless the filter blocks them.
 */
class FilteredForegroundListener implements ForegroundListener {
    private final ActivityFilter guard;
    private final ForegroundListener delegate;

    public FilteredForegroundListener(ActivityFilter guard, ForegroundListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onAppBackground() {
        if (guard != null && guard.isBlocking()) return;

        delegate.onAppBackground();

        // The filter is asked again after delivery: if handling the event made it start blocking,
        // the queued lifecycle tasks run right away.
        if (guard != null && guard.isBlocking()) LifecycleTasks.execute();
    }

    @Override
    public void onAppForeground(Activity activity) {
        if (guard != null && guard.isBlocking()) return;

        delegate.onAppForeground(activity);

        if (guard != null && guard.isBlocking()) LifecycleTasks.execute();
    }

}
