/*
 * Runs after an activity's stop method returns and dispatches the stopped event to the registry;
 * other targets are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's stop.
 */
class ActivityStopHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityStopHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (target instanceof Activity) registry.dispatchActivityStopped((Activity) target);
    }
}
