/*
 * Method hook whose beforeCall reports a back press on an activity to the registry as a hook call;
 * calls on any other target are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on a back press: the user action reaches the view listeners as a hook call on the activity.
 */
class ActivityBackHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityBackHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void beforeCall(Object target, Object[] args) {
        if (target instanceof Activity) registry.dispatchHookCalled(target);
    }
}
