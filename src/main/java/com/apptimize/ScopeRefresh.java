package com.apptimize;

/**
 * Completes the evaluation that follows an attribute update: tells the enroll listeners.
 */
final class ScopeRefresh implements Runnable {
    final LifecycleSource owner;

    ScopeRefresh(LifecycleSource owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (EnrollListener listener : owner.enrollListeners) {
            listener.onEnrollmentChanged();
        }
    }
}
