package com.apptimize;

import android.app.Activity;

/**
 * Receives the activity events that {@link ListenerRegistry} gets from its method hooks.
 */
interface ActivityListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
