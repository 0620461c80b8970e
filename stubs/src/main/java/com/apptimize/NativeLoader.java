package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the native method-hook library, which can't be had. It reports itself available and keeps the hooks
 * it is given, per method. Nothing redirects a method to it by itself: a call made through invokeHooked (as
 * ReflectiveInvoker does) runs the method's hooks around the method, which is called straight through by reflection.
 */
public final class NativeLoader {
    private static final Map<Method, List<MethodListener>> hooks = new ConcurrentHashMap<>();

    private NativeLoader() {
    }

    public static boolean isAvailable() {
        return true;
    }

    /** Adds the hook unless a hook of its class already watches the method. */
    static void registerListenerOnce(Method method, MethodListener hook) {
        List<MethodListener> list = hooksOf(method);
        synchronized (list) {
            for (MethodListener existing : list) {
                if (existing.getClass() == hook.getClass()) return;
            }
            list.add(hook);
        }
    }

    /** Adds the hook on every registration; it reads its subject from the call's arguments. */
    static void registerListenerForParams(Method method, MethodListener hook) {
        hooksOf(method).add(hook);
    }

    private static List<MethodListener> hooksOf(Method method) {
        List<MethodListener> created = new CopyOnWriteArrayList<MethodListener>();
        List<MethodListener> existing = hooks.putIfAbsent(method, created);
        return existing != null ? existing : created;
    }

    /** Calls the method with up to six arguments, with its hooks around the call. */
    public static Object invokeHooked(Object target, Method method, Object a1, Object a2, Object a3, Object a4,
                                      Object a5, Object a6) {
        int count = method.getParameterCount();
        if (count > 6) throw new IllegalArgumentException("too many parameters: " + method);
        Object[] args = Arrays.copyOf(new Object[]{a1, a2, a3, a4, a5, a6}, count);
        List<MethodListener> list = hooks.getOrDefault(method, Collections.emptyList());
        for (MethodListener hook : list) hook.beforeCall(target, args);
        try {
            Object result = new MethodInvocation(target, method, null, args).invoke();
            for (MethodListener hook : list) hook.afterCall(target, args, result);
            return result;
        } finally {
            for (MethodListener hook : list) hook.finishCall(target);
        }
    }

    /**
     * Calls the original method. The library passes its copy of the original code as original; the stand-in has
     * none and calls the method itself.
     */
    public static Object dispatch(Object target, Method method, Object original, Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw NativeLoader.<RuntimeException>sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
