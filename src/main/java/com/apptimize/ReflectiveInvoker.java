package com.apptimize;

import java.lang.reflect.Method;

public class ReflectiveInvoker {

    public static Object invoke(Object obj, Method method, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        return NativeLoader.invokeHooked(obj, method, obj1, obj2, obj3, obj4, obj5, obj6);
    }

}
