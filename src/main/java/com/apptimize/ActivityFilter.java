/*
 * One-way switch shared by the lifecycle and foreground trackers; the field is volatile so a block
 * made on one thread is seen on the others.
 */
package com.apptimize;

/**
 * Guards the delivery of lifecycle moves: once blocked (the SDK is disabled), listeners get no more of them.
 */
class ActivityFilter {
    private volatile boolean blocking;

    boolean isBlocking() {
        return blocking;
    }

    /** Stops delivery for good. */
    void block() {
        blocking = true;
    }
}
