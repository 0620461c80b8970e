/*
 * Keeps a count per thread: every method reads the CounterHolder that the ThreadLocal hands the
 * calling thread and reads or changes its count directly.
 */
package com.apptimize;

public class ThreadCounter {

    private ThreadLocal<CounterHolder> depth = new CounterThreadLocal(this);

    public void increment() {
        CounterHolder current = depth.get();
        // No bound is checked, so increments and decrements must pair for current() to return to
        // its starting value.
        current.count = current.count + 1;
    }

    public void decrement() {
        CounterHolder current = depth.get();
        current.count = current.count - 1;
    }

    public int current() {
        return depth.get().count;
    }

}
