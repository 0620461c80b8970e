package com.apptimize;

import java.lang.reflect.Method;

/**
 * A lambda object used to either get or set a value from a target object.
 */
public interface PropertyAccessor<T, V> {
    Class<V> getTargetType();
    Method getAccessor() throws NoSuchMethodException;

    void setValue(V target, T value);
    T getValue(V target);
}
