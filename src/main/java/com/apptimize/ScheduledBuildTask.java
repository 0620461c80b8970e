/*
 * Builds one event and adds it to the queue each time it runs; create is a factory for the
 * EventQueue that such tasks feed.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * One scheduled run of a registered event builder: builds its event into the queue.
 */
final class ScheduledBuildTask implements Runnable {
    private static final String TAG = ScheduledBuildTask.class.getSimpleName();

    final EventQueue queue;
    final AbstractBuilder<?, ?> builder;

    ScheduledBuildTask(EventQueue queue, AbstractBuilder<?, ?> builder) {
        this.queue = queue;
        this.builder = builder;
    }

    /** @return the queue of the events database, running its builders on the executor */
    static EventQueue create(HandleProvider db, Environment env, ScheduledExecutorService executor) {
        return new EventQueue(db, env, executor);
    }

    @Override
    public void run() {
        try {
            queue.add(builder.build());
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Could not build the event of " + builder.getClass().getSimpleName(), e);
            queue.env.getErrorReporter().report(DeviceFeature.DEFAULT, e);
        }
    }
}
