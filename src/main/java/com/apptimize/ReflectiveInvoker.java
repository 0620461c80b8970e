/*
 * Forwards a reflective call with exactly six arguments to the native loader's hooked invoke and
 * returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectiveInvoker {

    public static Object invoke(Object target, Method method, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6) {
        return NativeLoader.invokeHooked(target, method, a1, a2, a3, a4, a5, a6);
    }

}
