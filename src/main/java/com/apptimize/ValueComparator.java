/*
 * Equality test for targeting values after JSON-to-Java conversion, comparing as numbers when
 * either side is a number.
 */
package com.apptimize;

/**
 * Compares attribute values the way targeting does: numbers by value, also when one side is text.
 */
final class ValueComparator {
    private ValueComparator() {
    }

    static boolean matches(Object expected, Object actual) {
        expected = JsonMapper.toJava(expected);
        actual = JsonMapper.toJava(actual);
        // Null matches only null.
        if (expected == null || actual == null) {
            return expected == actual;
        }
        // If either side is a Number, both are compared as doubles parsed from their text: 5
        // matches "5.0", while "abc" against 5 fails to parse and gives false.
        if (expected instanceof Number || actual instanceof Number) {
            try {
                return Double.parseDouble(expected.toString()) == Double.parseDouble(actual.toString());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return expected.equals(actual);
    }
}
