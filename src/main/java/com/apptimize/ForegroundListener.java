package com.apptimize;

import android.app.Activity;

/**
 * PidClaimListener of an {@link ForegroundNotifier}: told when the app comes to the foreground and when it has gone to the
 * background.
 */
interface ForegroundListener {
    /** The app has gone to the background. */
    void onAppBackground();

    /** The app came to the foreground with this activity. */
    void onAppForeground(Activity activity);
}
