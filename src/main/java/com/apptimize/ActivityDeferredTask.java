/*
 * When run, passes an ActivityCheckTask wrapping this task (and so its hooks and expected
 * activity) to ActivityHooks' shared executor.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDeferredTask implements Runnable {
    final ActivityHooks hooks;
    final Activity expectedActivity;

    ActivityDeferredTask(ActivityHooks hooks, Activity expectedActivity) {
        this.hooks = hooks;
        this.expectedActivity = expectedActivity;
    }

    public void run() {
        ExecutorFactory.dispatch(ActivityHooks.executor, new ActivityCheckTask(this));
    }
}
