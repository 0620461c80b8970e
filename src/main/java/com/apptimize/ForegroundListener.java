package com.apptimize;

import android.app.Activity;

/**
 * Listener of an {@link ActivityHook}: told when the app comes to the foreground and when it has gone to the
 * background.
 */
interface ForegroundListener {
    /** The app has gone to the background. */
    void onStart();

    /** The app came to the foreground with this activity. */
    void onActivityStarted(Activity activity);
}
