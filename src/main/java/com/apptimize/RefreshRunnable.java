package com.apptimize;

/**
 * Completes the engine's first evaluation of the experiments: tells the enroll listeners.
 */
final class RefreshRunnable implements Runnable {
    final LifecycleSource owner;

    RefreshRunnable(LifecycleSource owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (EnrollListener listener : owner.enrollListeners) {
            listener.onEnrollmentChanged();
        }
    }
}
