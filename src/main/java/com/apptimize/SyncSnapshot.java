/*
 * A read-only record of one evaluation's results, built once and then only read. The collections
 * are wrapped, not copied, so whoever builds one must not change them afterwards.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of evaluating a config for the user: the values of the variants the user is in ("running"), the
 * original values of the other targeted tests ("default"), which variant sets each variable, the variants the
 * user is in, the variable names the tests claim, and the visual tests that run.
 */
class SyncSnapshot {
    /**
     * The state itself is not wrapped, and it is handed out as it is.
     */
    private final ExperimentState state;
    private final Map<String, ExperimentValue> runningValues;
    private final Map<String, ExperimentValue> defaultValues;
    private final Map<String, Long> testIds;
    private final Set<Long> ids;
    private final Set<String> names;
    private final List<ActiveTest> activeTests;

    SyncSnapshot(ExperimentState state, Map<String, ExperimentValue> runningValues,
                 Map<String, ExperimentValue> defaultValues, Map<String, Long> testIds, Set<Long> ids,
                 Set<String> names, List<ActiveTest> activeTests) {
        this.state = state;
        // These are views and not copies, so later changes to the passed collections would show
        // through. SnapshotBuilder passes new empty collections for this reason.
        this.runningValues = Collections.unmodifiableMap(runningValues);
        this.defaultValues = Collections.unmodifiableMap(defaultValues);
        this.testIds = Collections.unmodifiableMap(testIds);
        this.ids = Collections.unmodifiableSet(ids);
        this.names = Collections.unmodifiableSet(names);
        this.activeTests = Collections.unmodifiableList(activeTests);
    }

    ExperimentState getState() {
        return state;
    }

    Map<String, ExperimentValue> getRunningValues() {
        return runningValues;
    }

    Map<String, ExperimentValue> getDefaultValues() {
        return defaultValues;
    }

    /** @return variable name to the id of the variant whose value it has */
    Map<String, Long> getTestIds() {
        // For example, a variable "color" whose value comes from variant 7 maps "color" to 7.
        return testIds;
    }

    /** @return ids of the variants the user is in */
    Set<Long> getIds() {
        return ids;
    }

    /** @return names of the variables that tests for this user set */
    Set<String> getNames() {
        return names;
    }

    List<ActiveTest> getActiveTests() {
        return activeTests;
    }
}
