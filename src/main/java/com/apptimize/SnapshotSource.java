/*
 * Lets evaluation code ask for the current snapshot without knowing where it comes from.
 */
package com.apptimize;

/**
 * Supplies a snapshot of the values that targeting is evaluated against.
 */
interface SnapshotSource {
    ExperimentSnapshot getSnapshot();
}
