/*
 * One static lookup helper built on getDeclaredMethod, so it also finds private and protected
 * methods, which Class.getMethod does not.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
final class ReflectUtil {
    private ReflectUtil() {
    }

    /** Finds the method declared by type or the nearest of its superclasses, whatever its access. */
    static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Interfaces are never searched. When no class declares the method, the message names the
        // starting type rather than the last class tried.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
