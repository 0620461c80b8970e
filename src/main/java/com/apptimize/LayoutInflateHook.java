/*
 * Method hook that, after an activity method returns, passes the returned object to the registry
 * so that its layout inflation is hooked.
 */
package com.apptimize;

/**
 * Hook on an activity method that returns an object building its own views: hooks that object's view inflation.
 */
class LayoutInflateHook extends MethodListener {
    final ListenerRegistry registry;

    LayoutInflateHook(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        // A null return has nothing to hook and is skipped.
        if (result != null) registry.hookLayoutInflater(result);
    }
}
