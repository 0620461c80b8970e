/*
 * Base of method hooks, with three empty callbacks around a hooked call; subclasses override only
 * the callbacks they need.
 */
package com.apptimize;

/**
 * A hook on one method: {@link NativeLoader} runs it around each hooked call of that method.
 */
abstract class MethodListener {
    static boolean singlePass;

    /** Runs before the method, with the object it is called on (null if static) and its arguments. */
    void beforeCall(Object target, Object[] args) {
    }

    /** Runs after the method returned result. */
    void afterCall(Object target, Object[] args, Object result) {
    }

    /** Runs once the method is over, whether it returned or threw. */
    void finishCall(Object target) {
    }
}
