package com.apptimize;

/**
 * Completes the evaluation that follows clearing an attribute scope: tells the enroll listeners.
 */
final class ScopeClear implements Runnable {
    final LifecycleSource owner;

    ScopeClear(LifecycleSource owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (EnrollListener listener : owner.enrollListeners) {
            listener.onEnrollmentChanged();
        }
    }
}
