/*
 * Sets the timer's hasRun under its lock, then runs the task outside the lock, so the lock is not
 * held while the task runs.
 */
package com.apptimize;

/**
 * What a {@link ResettableTimer} hands its executor: marks the schedule as spent, then runs the timer's task.
 */
class ScheduledRunnable implements Runnable {
    final ResettableTimer timer;

    ScheduledRunnable(ResettableTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        synchronized (timer.lock) {
            timer.hasRun = true;
        }
        timer.task.run();
    }
}
