/*
 * Runs before an activity's destroy method, so the destroyed event reaches the registry while the
 * activity is still intact; calls on any other target are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's destruction; reported before the activity is torn down.
 */
class ActivityDestroyHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityDestroyHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void beforeCall(Object target, Object[] args) {
        if (target instanceof Activity) registry.dispatchActivityDestroyed((Activity) target);
    }
}
