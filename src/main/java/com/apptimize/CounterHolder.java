package com.apptimize;

/**
 * One thread's count for a {@link ThreadCounter}.
 */
final class CounterHolder {
    private int count;

    static int _access$100(CounterHolder holder) {
        return holder.count;
    }

    static void _access$102(CounterHolder holder, int count) {
        holder.count = count;
    }
}
