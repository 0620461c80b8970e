package com.apptimize;

import android.app.Activity;

/**
 * Passes the moves of {@link ActivityLifecycleTracker} on to a callback unless the filter blocks them.
 */
class ListenerEntry implements ActivityCallback {
    private final ActivityFilter guard;
    private final ActivityCallback delegate;

    ListenerEntry(ActivityFilter guard, ActivityCallback delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onFirstForeground(Activity activity) {
        if (guard != null && guard.isBlocking()) return;
        delegate.onFirstForeground(activity);
        if (guard != null && guard.isBlocking()) LifecycleTasks.execute();
    }

    @Override
    public void onBackground() {
        if (guard != null && guard.isBlocking()) return;
        delegate.onBackground();
        if (guard != null && guard.isBlocking()) LifecycleTasks.execute();
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        if (guard != null && guard.isBlocking()) return;
        delegate.onReturnToForeground(activity);
        if (guard != null && guard.isBlocking()) LifecycleTasks.execute();
    }
}
