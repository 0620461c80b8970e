package com.apptimize;

public class ThreadCounter {

    private ThreadLocal<CounterHolder> depth = new CounterThreadLocal(this);

    public void increment() {
        CounterHolder current = depth.get();
        CounterHolder._access$102(current, CounterHolder._access$100(current) + 1);
    }

    public void decrement() {
        CounterHolder current = depth.get();
        CounterHolder._access$102(current, CounterHolder._access$100(current) - 1);
    }

    public int current() {
        return CounterHolder._access$100(depth.get());
    }

}
