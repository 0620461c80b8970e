/*
 * Wraps a ReentrantLock. Every begin must be matched by an end on the same thread, nested begins
 * need as many ends, and an end from another thread throws IllegalMonitorStateException.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Held while the SDK initializes, so that a shutdown waits for setup to finish.
 */
final class InitGuard {
    private final ReentrantLock lock = new ReentrantLock();

    void begin() {
        lock.lock();
    }

    void end() {
        lock.unlock();
    }

    /** @return the manager that connects this process to the SDK's service in multi-process mode */
    ApptimizeManager multiprocessSupport() {
        return Apptimize.environment.getOptions();
    }
}
