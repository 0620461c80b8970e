/*
 * Listener for foreground and background moves; since every method has an empty default, an
 * implementor overrides only the steps it needs.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the app's moves between foreground and background from an {@link ActivityCallbackRegistry}.
 * Each step does nothing by default.
 */
interface ActivityCallback {
    default void onFirstForeground(Activity activity) {
    }

    default void onBackground() {
    }

    default void onReturnToForeground(Activity activity) {
    }
}
