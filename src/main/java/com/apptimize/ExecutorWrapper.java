/*
 * Runs each task on the given ExecutorService inside a wrapper runnable; submit does the same as
 * execute.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands tasks to an executor; what a task throws is logged instead of lost, as is a task the executor refuses.
 */
class ExecutorWrapper {
    private static final String TAG = ExecutorWrapper.class.getSimpleName();
    private final ExecutorService executor;

    ExecutorWrapper(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(final Runnable task) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Logger.exception(TAG, "task failed: " + task, e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // A refused task is never run, and the caller is not told apart from this log line.
            Logger.warn(TAG, "task refused: " + task, e);
        }
    }

    void submit(Runnable task) {
        execute(task);
    }
}
