/*
 * Runs before an activity's pause method and reports the paused event to the registry; calls on
 * any other target are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's pause; reported before the activity pauses.
 */
class ActivityPauseHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityPauseHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void beforeCall(Object target, Object[] args) {
        if (target instanceof Activity) registry.dispatchActivityPaused((Activity) target);
    }
}
