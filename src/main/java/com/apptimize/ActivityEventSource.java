/*
 * Lets listeners subscribe to activity events and lets callers ask for the methods of one
 * activity's own class to be hooked.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Source of activity events.
 */
interface ActivityEventSource {
    void addActivityListener(ActivityListener listener);

    /** Hooks the methods of this activity's own class. */
    void hookActivity(Activity activity);
}
