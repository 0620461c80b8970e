/*
 * Factory for per-type value converters, plus one shared static counter.
 */
package com.apptimize;

/**
 * Value converters by type, and a counter flag that {@link ColorConverter} keeps.
 */
final class Converters {
    static int counter;

    private Converters() {
    }

    static PropertyValueConverter of(Class<?> type) {
        // Builds a new converter on every call, and the second argument is always null.
        return new PropertyValueConverter(type, null);
    }
}
