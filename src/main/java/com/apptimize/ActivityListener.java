/*
 * Listener for the activity lifecycle events that the registry dispatches from its method hooks;
 * every method has an empty default, so an implementor overrides only the events it needs.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the activity events that {@link ListenerRegistry} gets from its method hooks.
 * Each event is ignored by default.
 */
interface ActivityListener {
    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onSaveInstanceState(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
