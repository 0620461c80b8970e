package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Non-repeating timer that can be rescheduled using {@link #schedule(long)} and {@link #postpone(long)} methods.
 */
public class ResettableTimer {
    private final ScheduledExecutorService executor;
    final Runnable task;
    final Object lock = new Object();
    private boolean cancelled;
    private ScheduledFuture<?> future;
    boolean hasRun;

    ResettableTimer(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public void scheduleNow() {
        schedule(0);
    }

    public void schedule(long milliseconds) {
        synchronized (lock) {
            if (cancelled) {
                return;
            } else if (future == null) {
                // no previous schedule in place -> start a new one
            } else if (future.getDelay(TimeUnit.MILLISECONDS) <= milliseconds) {
                if (!hasRun) {
                    // pending schedule fires no later than requested -> keep it
                    return;
                }
            } else {
                // existing schedule fires later than requested -> unschedule
                future.cancel(false);
            }
            scheduleFuture(milliseconds);
        }
    }

    public void postpone(long milliseconds) {
        synchronized (lock) {
            if (cancelled) {
                return;
            } else if (future == null) {
                // no previous schedule in place -> start a new one
            } else if (future.getDelay(TimeUnit.MILLISECONDS) >= milliseconds) {
                if (!hasRun) {
                    // pending schedule already fires no earlier than requested -> keep it
                    return;
                }
            } else {
                // existing schedule that will be postponed -> unschedule
                future.cancel(false);
                if (ExecutorFactory.flag == 0) {
                    scheduleFuture(milliseconds);
                    return;
                }
            }

            scheduleFuture(milliseconds);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleFuture(long milliseconds) {
        hasRun = false;
        future = executor.schedule(new ScheduledRunnable(this), milliseconds, TimeUnit.MILLISECONDS);
    }
}
