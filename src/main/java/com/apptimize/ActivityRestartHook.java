/*
 * Runs after an activity's restart method and reports it through dispatchActivityStarted, the same
 * event the start hook sends; other targets are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's restart: the activity is started again.
 */
class ActivityRestartHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityRestartHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (target instanceof Activity) registry.dispatchActivityStarted((Activity) target);
    }
}
