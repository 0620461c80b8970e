/*
 * Adds nothing to RefreshRunnable and runs the same enroll-listener notification.
 */
package com.apptimize;

/**
 * Completes the evaluation that follows clearing an attribute scope.
 */
final class ScopeClear extends RefreshRunnable {
    ScopeClear(ExperimentEngine owner) {
        super(owner);
    }
}
