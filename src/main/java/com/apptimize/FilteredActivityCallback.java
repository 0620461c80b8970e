/*
 * Wraps an activity callback so that each of its three events is dropped while the filter reports
 * blocking and passed on unchanged otherwise. The filter is asked anew on every event, so blocking
 * can start and stop at any time; the filter must not be null.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes the moves of {@link ActivityLifecycleTracker} on to a callback unless the filter blocks them.
 */
class FilteredActivityCallback implements ActivityCallback {
    private final ActivityFilter guard;
    private final ActivityCallback delegate;

    FilteredActivityCallback(ActivityFilter guard, ActivityCallback delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onFirstForeground(Activity activity) {
        if (guard.isBlocking()) return;
        delegate.onFirstForeground(activity);
    }

    @Override
    public void onBackground() {
        if (guard.isBlocking()) return;
        delegate.onBackground();
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        if (guard.isBlocking()) return;
        delegate.onReturnToForeground(activity);
    }
}
