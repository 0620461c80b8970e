/*
 * Schedules each registered builder on the given executor and keeps its future until shutdown.
 * register schedules a builder once or at a fixed rate, depending on its period. add writes one
 * event straight to the database session. shutdown cancels the futures, flushes the holder and
 * makes later register calls do nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Takes the recorded events into the events database and runs the registered event builders on their schedule
 * (after the builder's delay, then every period when it has one).
 */
final class EventQueue {
    private final HandleProvider db;
    final Environment env;
    private final ScheduledExecutorService executor;
    private final List<ScheduledFuture<?>> scheduled = new ArrayList<ScheduledFuture<?>>();
    /**
     * Once set, register ignores new builders; the executor itself is not shut down here.
     */
    private boolean shutdown;

    EventQueue(HandleProvider db, Environment env, ScheduledExecutorService executor) {
        this.db = db;
        this.env = env;
        this.executor = executor;
    }

    synchronized void register(AbstractBuilder<?, ?> builder, DispatchMode mode) {
        if (shutdown) {
            return;
        }
        ScheduledBuildTask task = new ScheduledBuildTask(this, builder);
        // A negative delay runs right away: delay -5 with period 0 schedules one run now.
        long delay = Math.max(0, builder.getDelay());
        long period = builder.getPeriod();
        // A positive period repeats at a fixed rate; zero or less runs once.
        scheduled.add(period > 0
                ? executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS)
                : executor.schedule(task, delay, TimeUnit.MILLISECONDS));
    }

    void add(BaseEvent event) {
        // Not synchronized, so events can still be added after shutdown.
        db.getHolder().getSession().saveEvents(Collections.singletonList(event));
    }

    /** Stops the registered builders and writes the pending events. */
    synchronized void shutdown() {
        shutdown = true;
        for (ScheduledFuture<?> future : scheduled) {
            // Passing false lets a build that is already running finish.
            future.cancel(false);
        }
        scheduled.clear();
        db.getHolder().flush();
    }
}
