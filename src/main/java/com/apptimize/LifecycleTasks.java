package com.apptimize;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Work deferred until the lifecycle callback that blocked the {@link ActivityFilter} has returned (such as the
 * clean-up of a disable requested from inside a callback).
 */
final class LifecycleTasks {
    private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();

    private LifecycleTasks() {
    }

    static void defer(Runnable task) {
        pending.add(task);
    }

    /** Runs and forgets the deferred work, in order. */
    static void execute() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }
}
