/*
 * A two-way converter. getType and getValueClass give the classes of both sides at run time, where
 * the generic types are erased.
 */
package com.apptimize;

/**
 * Converts values of type T to their serialized form J (a JSON value) and back.
 */
interface Codec<J, T> {
    J toJson(T value);

    T fromJson(J json);

    /** @return the class of the serialized form */
    Class<J> getType();

    /** @return the class of the values */
    Class<? extends T> getValueClass();
}
