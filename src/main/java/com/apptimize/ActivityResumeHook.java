/*
 * Runs after an activity's resume method returns and dispatches the resumed event to the registry;
 * other targets are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity's resume.
 */
class ActivityResumeHook extends MethodListener {
    final ListenerRegistry registry;

    ActivityResumeHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (target instanceof Activity) registry.dispatchActivityResumed((Activity) target);
    }
}
