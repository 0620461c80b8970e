/*
 * Collects named methods of one object. build registers a relay for them with the manager under
 * the object's class name plus "#hooks" and returns a logger over the method table and that relay.
 * addMethod makes each method accessible, so non-public ones can be called, and a repeated name
 * replaces the earlier method.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Like MethodRegistryBuilder, for objects without a version of their own: their calls are only relayed to the
 * service's process and logged.
 */
class HookBinder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    HookBinder(Object target) {
        this.target = target;
    }

    HookBinder addMethod(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    ApptimizeLogger build(ApptimizeManager manager) {
        // Named apart from a MethodRegistryBuilder handler of the same object.
        String name = target.getClass().getName() + "#hooks";
        MethodTable listener = new MethodTable(target, methods);
        SharedObjectRelay handler = new SharedObjectRelay(listener, manager, name, methods);
        manager.registerHandler(name, handler);
        return new ApptimizeLogger(listener, handler);
    }
}
