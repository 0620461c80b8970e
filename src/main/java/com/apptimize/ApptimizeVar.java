/*
 * A typed, named variable with a default: static factories fix the type string (and, for lists and
 * maps, the element type string) and call the one private constructor, which rejects a null name
 * and then hands the new object to VariableRegistry. Scalars keep elementType null. Lists and maps
 * map their element class through typeOf before construction, so a bad element class throws before
 * anything is registered.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * A value of the app that tests can change: it has a name, a type and the default value the app uses when no
 * test sets it. Create each variable once (e.g. as a static field) and read it with {@link Apptimize#getValue}.
 *
 * @param <T> the Java type of the value
 */
public class ApptimizeVar<T> {
    static final String STRING = "string";
    static final String INTEGER = "integer";
    static final String DOUBLE = "double";
    static final String BOOLEAN = "boolean";
    static final String LIST = "list";
    static final String MAP = "map";

    final String name;
    final String type;
    final String elementType;
    final T defaultValue;

    private ApptimizeVar(String name, String type, String elementType, T defaultValue) {
        // Checked before registration, so a null name throws NullPointerException and leaves the
        // registry untouched.
        if (name == null) {
            throw new NullPointerException("variable name");
        }
        this.name = name;
        this.type = type;
        this.elementType = elementType;
        this.defaultValue = defaultValue;
        // Runs last, after every field is set, and on each factory call, so creating the same
        // variable twice calls register with two distinct objects.
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, STRING, null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, INTEGER, null, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, DOUBLE, null, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, BOOLEAN, null, defaultValue);
    }

    /** A list whose elements are of one of the scalar types, e.g. {@code String.class}. */
    public static <E> ApptimizeVar<List<E>> createList(String name, Class<E> elementType, List<E> defaultValue) {
        return new ApptimizeVar<List<E>>(name, LIST, typeOf(elementType), defaultValue);
    }

    /** A map from names to values of one of the scalar types, e.g. {@code Integer.class}. */
    public static <E> ApptimizeVar<Map<String, E>> createMap(String name, Class<E> elementType,
                                                           Map<String, E> defaultValue) {
        return new ApptimizeVar<Map<String, E>>(name, MAP, typeOf(elementType), defaultValue);
    }

    /**
     * Classes are compared by identity, so primitive classes fail: createList(name, int.class,
     * ...) throws IllegalArgumentException because int.class is not Integer.class; Long.class and
     * Float.class throw too.
     */
    private static String typeOf(Class<?> scalar) {
        if (scalar == String.class) return STRING;
        if (scalar == Integer.class) return INTEGER;
        if (scalar == Double.class) return DOUBLE;
        if (scalar == Boolean.class) return BOOLEAN;
        throw new IllegalArgumentException("unsupported element type " + scalar);
    }
}
