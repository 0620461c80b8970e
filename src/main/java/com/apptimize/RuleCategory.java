/*
 * Typed category tokens for rule values; forType maps type names onto shared singleton instances,
 * so categories can be compared by reference.
 */
package com.apptimize;

/**
 * The type of the values a view property or rule holds.
 *
 * @param <T> Java type of the values
 */
class RuleCategory<T> {
    static boolean toggled;

    static final RuleCategory<Integer> INTEGER = new RuleCategory<>(Integer.class);
    static final RuleCategory<Boolean> BOOLEAN = new RuleCategory<>(Boolean.class);
    static final RuleCategory<Object> UNSUPPORTED = new RuleCategory<>(Object.class);

    private final Class<T> type;

    protected RuleCategory(Class<T> type) {
        this.type = type;
    }

    Class<T> getType() {
        return type;
    }

    /** @return the category of a rule's type name */
    static RuleCategory<?> forType(String name) {
        if ("integer".equals(name)) {
            return INTEGER;
        }
        if ("boolean".equals(name)) {
            return BOOLEAN;
        }
        // Any other name, null included, such as "string" in the Rule example, maps to
        // UNSUPPORTED, whose type is Object.
        return UNSUPPORTED;
    }
}
