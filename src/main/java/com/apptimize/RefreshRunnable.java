/*
 * Calls onEnrollmentChanged on each of the owner's enroll listeners, in iteration order;
 * ScopeClear and ScopeRefresh reuse it unchanged.
 */
package com.apptimize;

/**
 * Completes an evaluation of the experiments (the engine's first one here): tells the enroll listeners.
 */
class RefreshRunnable implements Runnable {
    final ExperimentEngine owner;

    RefreshRunnable(ExperimentEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (EnrollListener listener : owner.enrollListeners) {
            listener.onEnrollmentChanged();
        }
    }
}
