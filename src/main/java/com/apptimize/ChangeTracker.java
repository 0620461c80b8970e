/*
 * Collects experiment-to-variant choices in a plain HashMap with no locking.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Records, during one evaluation, the variant chosen for each experiment the user is in.
 */
class ChangeTracker {
    private final Map<Long, Long> changes = new HashMap<>();

    static ChangeTracker create() {
        return new ChangeTracker();
    }

    void record(Long experimentId, Long variantId) {
        // A second record for the same experiment replaces the first.
        changes.put(experimentId, variantId);
    }

    /** @return experiment id to the chosen variant id */
    Map<Long, Long> getChanges() {
        // A read-only view, not a copy, so later records show through.
        return Collections.unmodifiableMap(changes);
    }
}
