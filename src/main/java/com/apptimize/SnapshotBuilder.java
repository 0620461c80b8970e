/*
 * Reads the experiment state held in a database handle and wraps it in a SyncSnapshot that has no
 * variant values, ids, names or active tests. It returns null when nothing is stored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds the snapshot for a state that cannot be evaluated: the state kept in a store, with no test values.
 */
final class SnapshotBuilder {
    private SnapshotBuilder() {
    }

    /** @return the snapshot, or null if the store keeps no state */
    static SyncSnapshot build(final DatabaseHandle holder, Environment env) {
        // A deferred StateHolder is used, so reading here never writes back to the store. The
        // anonymous provider always returns the given handle.
        ExperimentState state = new StateHolder(new HandleProvider() {
            @Override
            public DatabaseHandle getHolder() {
                return holder;
            }
        }, env, true).getState();
        if (state == null) {
            return null;
        }
        // Fresh empty collections are passed because SyncSnapshot wraps them rather than copying
        // them, and nothing else holds these.
        return new SyncSnapshot(state, new HashMap<String, ExperimentValue>(), new HashMap<String, ExperimentValue>(),
                new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(), new ArrayList<ActiveTest>());
    }
}
