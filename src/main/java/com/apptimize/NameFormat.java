/*
 * Static helpers that fill name patterns and quote values for logs; the class cannot be
 * instantiated.
 */
package com.apptimize;

/**
 * Formatting of names for keys and log messages.
 */
final class NameFormat {
    private NameFormat() {
    }

    /** Fills {@code pattern} with the qualifier (empty when null) and the name. */
    static String format(String pattern, Object qualifier, String name) {
        // For example, format("%s.%s", null, "x") gives ".x".
        return String.format(pattern, qualifier == null ? "" : qualifier, name);
    }

    static String quote(String value) {
        // A null stays unquoted, so it cannot be mistaken for the quoted string "null".
        return value == null ? "null" : '"' + value + '"';
    }

    /** Quotes a name for a log line, with control characters escaped. */
    static String sanitize(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return quote(out.toString());
    }
}
