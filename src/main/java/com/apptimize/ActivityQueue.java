/*
 * Keeps one current Activity reference and a FIFO queue of callbacks. Every method synchronizes on
 * the instance, so setting, clearing and dequeuing never interleave, and a callback stays queued
 * until dequeue is called with the Activity that is current at that moment.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds the current Activity and a queue of {@link ActivityAvailableCallback}s that are handed out
 * only to that Activity.
 */
class ActivityQueue {
    final ActivityHooks hooks;
    private final Queue<ActivityAvailableCallback> pending;
    private Activity currentActivity;

    private ActivityQueue(ActivityHooks hooks) {
        this.hooks = hooks;
        this.pending = new LinkedList<>();
    }

    public synchronized void setActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * The reference comparison means a clear for an Activity that is no longer current does
     * nothing, so a late clear from an older Activity cannot drop a newer one.
     */
    public synchronized void clearActivity(Activity activity) {
        if (activity == currentActivity) {
            this.currentActivity = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public synchronized void enqueue(ActivityAvailableCallback callback) {
        pending.add(callback);
    }

    @SuppressWarnings("ConstantConditions")
    public synchronized ActivityAvailableCallback dequeue(Activity activity) {
        if (activity != currentActivity) {
            return null;
        }
        if (pending.isEmpty()) {
            return null;
        }
        return pending.remove();
    }

    public synchronized Activity getActivity() {
        return currentActivity;
    }

    ActivityQueue(ActivityHooks hooks, ActivityQueueAccessTag access) {
        this(hooks);
    }

}
