/*
 * Adds nothing to RefreshRunnable and runs the same enroll-listener notification.
 */
package com.apptimize;

/**
 * Completes the evaluation that follows an attribute update.
 */
final class ScopeRefresh extends RefreshRunnable {
    ScopeRefresh(ExperimentEngine owner) {
        super(owner);
    }
}
