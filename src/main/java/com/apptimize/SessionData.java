/*
 * Holds a fixed copy of the values that conditions look up, and DEFAULT is one shared empty
 * instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Session data that targeting is evaluated with: the resolved values that conditions look up by key.
 * {@link #DEFAULT} has none, for evaluations outside a session (the dashboard's checks).
 */
final class SessionData {
    static final SessionData DEFAULT = new SessionData(Collections.<String, Object>emptyMap());

    private final Map<String, Object> resolvedValues;

    SessionData(Map<String, Object> resolvedValues) {
        // The map is copied before it is wrapped, so later changes to the caller's map never show
        // here and the returned map rejects writes. A null map throws at construction.
        this.resolvedValues = Collections.unmodifiableMap(new HashMap<String, Object>(resolvedValues));
    }

    Map<String, Object> getResolvedValues() {
        return resolvedValues;
    }
}
