/*
 * Rejection policy for a ThreadPoolExecutor that does not drop work the pool cannot accept: it
 * runs the task synchronously on the submitting thread, which also slows that submitter down.
 */
package com.apptimize;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * When the pool's queue is full, the task runs on the thread that submitted it; a shut-down pool refuses it.
 */
class RejectHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        // Checked first, so work submitted after shutdown fails with an exception instead of
        // running anyway.
        if (executor.isShutdown()) throw new RejectedExecutionException("executor shut down");
        Logger.warn(AsyncExecutors.TAG, "pool is full; running the task on the calling thread");
        task.run();
    }
}
