/*
 * Unlike the other hooks it takes the activity from the call's first argument rather than its
 * target, and does nothing when there are no arguments or the first one is not an activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on a method that starts the activity passed as its first argument.
 */
class ActivityStartHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityStartHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (args.length > 0 && args[0] instanceof Activity) registry.dispatchActivityStarted((Activity) args[0]);
    }
}
