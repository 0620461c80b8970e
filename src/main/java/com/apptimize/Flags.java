package com.apptimize;

/**
 * Value converters by type, and a counter flag that {@link ColorVariable} keeps.
 */
final class Flags {
    static int counter;

    private Flags() {
    }

    static IntegerMatcher of(Class<?> type) {
        return new IntegerMatcher(type, null);
    }
}
