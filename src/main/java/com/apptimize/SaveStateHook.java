/*
 * Method hook that, before the hooked call, passes Activity targets to the registry's save-state
 * dispatch and ignores any other target.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hook on an activity saving its instance state.
 */
class SaveStateHook extends MethodListener {
    final ListenerRegistry registry;

    SaveStateHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void beforeCall(Object target, Object[] args) {
        if (target instanceof Activity) registry.dispatchActivitySaveState((Activity) target);
    }
}
