/*
 * Thread-local that lazily gives each thread a fresh holder at zero on its first read, tied to its
 * owning counter.
 */
package com.apptimize;

/**
 * Gives each thread of a {@link ThreadCounter} its own count, starting at zero.
 */
class CounterThreadLocal extends ThreadLocal<CounterHolder> {
    final ThreadCounter counter;

    CounterThreadLocal(ThreadCounter counter) {
        this.counter = counter;
    }

    @Override
    protected CounterHolder initialValue() {
        return new CounterHolder();
    }
}
