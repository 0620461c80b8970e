/*
 * Runs for an ActivityDeferredTask: takes the activity that task expects and keeps dequeuing
 * callbacks for it, calling each with that activity, until the queue returns null.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs on the main thread: hands the queued callbacks the activity, as long as it is still the attached one.
 */
class ActivityCheckTask implements Runnable {
    final ActivityDeferredTask task;

    ActivityCheckTask(ActivityDeferredTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Activity activity = task.expectedActivity;
        ActivityAvailableCallback callback;
        while ((callback = task.hooks.queue.dequeue(activity)) != null) {
            callback.onActivityAvailable(activity);
        }
    }
}
