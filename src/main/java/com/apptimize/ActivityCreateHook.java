/*
 * Runs after an activity's creation method returns: it first hooks the methods of the activity's
 * own class and only then dispatches the created event; calls on any other target are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's creation: hooks the activity's own class, then reports it created.
 */
class ActivityCreateHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityCreateHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (target instanceof Activity) {
            registry.hookActivity((Activity) target);
            registry.dispatchActivityCreated((Activity) target);
        }
    }
}
