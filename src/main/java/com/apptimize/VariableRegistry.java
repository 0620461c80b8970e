/*
 * Process-wide registry of created variables, grouped by name; several variables may share a name,
 * and all access is synchronized on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every {@link ApptimizeVar} the app created, by name.
 */
final class VariableRegistry {
    /**
     * LinkedHashMap keeps names in first-registration order, and each list keeps its variables in
     * registration order.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar<?> variable) {
        List<ApptimizeVar> named = variables.get(variable.name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, named);
        }
        named.add(variable);
    }

    /** @return a copy: variable name to the variables created with it */
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Both the map and each list are copied, so callers can iterate or change the result
        // without the lock and without touching the registry; the variable objects themselves are
        // shared.
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
