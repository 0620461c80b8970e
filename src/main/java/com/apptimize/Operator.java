/*
 * Conditions name their operator by its wire name. fromString maps a name back by scanning the
 * constants in declaration order, and toString gives the name out.
 */
package com.apptimize;

/**
 * A condition's operator. Its wire name (what {@link #toString()} returns and {@link #fromString(String)} reads)
 * is one of the hidden strings, all of which are empty.
 */
enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL,
    IS_TRUE, MATCHES_MAP, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_INDETERMINATE, IS_DETERMINATE,
    IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS, VALID_OPERATOR, INVALID_OPERATOR, UNKNOWN;

    private final String wireName = "";

    /**
     * UNKNOWN is never matched by name; it is the result for any name without a match, null
     * included.
     */
    static Operator fromString(String name) {
        for (Operator op : values()) {
            if (op != UNKNOWN && op.wireName.equals(name)) {
                return op;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
