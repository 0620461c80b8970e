/*
 * Collects named reflective methods for a target object, then builds a relay over them and
 * registers it with the manager. The relay is registered under a name that defaults to the
 * target's class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodRegistryBuilder {
    private VersionedObject target;
    private String name;

    private Map<String, Method> methods;

    public MethodRegistryBuilder(VersionedObject target) {
        this.target = target;
        this.name = target.getClass().getName();
        this.methods = new HashMap<String, Method>();
    }

    public MethodRegistryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public MethodRegistryBuilder addMethod(String name, Method method) {
        // setAccessible lets the relay call non-public methods later; reusing a name replaces the
        // earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public SharedObjectRelay build(ApptimizeManager dispatcher) {
        SharedObjectRelay handler = new SharedObjectRelay(target, dispatcher, name, methods);
        dispatcher.registerHandler(name, handler);
        return handler;
    }

}
