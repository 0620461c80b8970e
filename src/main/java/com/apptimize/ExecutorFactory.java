/*
 * Builds fixed-size thread pools with a bounded work queue. It also runs a single task on the
 * shared AsyncExecutors pool and blocks the caller until that task ends. dispatch simply passes a
 * task to the given executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the SDK's thread pool and hands tasks to executors.
 */
final class ExecutorFactory {
    static int flag;

    private static final int QUEUE_CAPACITY = 256;

    private ExecutorFactory() {
    }

    /**
     * A pool of at least two threads whose idle threads end after 30 s; with no thread factory its threads are
     * daemons named after the pool.
     */
    static ThreadPoolExecutor create(String name, ThreadFactory threadFactory, RejectedExecutionHandler rejectHandler) {
        // Core and maximum size are equal, so the pool never grows past this count. Example: 1
        // processor gives 2 threads, 8 processors give 8.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        if (threadFactory == null) {
            final AtomicInteger count = new AtomicInteger();
            // Threads are numbered from 1 (name-1, name-2, …). They are daemons, so they do not
            // keep the process alive.
            threadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            };
        }
        // The queue holds at most 256 tasks. Once it is full and every thread is busy,
        // rejectHandler decides what happens to a new task.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY), threadFactory, rejectHandler);
        ExecutorCompat.setCoreTimeout(executor, true);
        return executor;
    }

    static void dispatch(Executor executor, Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the queue's threads (every queue runs on the shared pool) and waits for it. */
    static void execute(TaskQueue queue, Runnable task, String label) {
        // Wrapping the task in a FutureTask lets get() wait for it, and makes anything it throws
        // come back as an ExecutionException.
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        AsyncExecutors.threadPoolExecutor.execute(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag, then cancels the task so it does not keep
            // running unobserved.
            Thread.currentThread().interrupt();
            future.cancel(true);
        } catch (ExecutionException e) {
            // A failure is only logged with its cause; the caller returns normally and is not
            // told.
            Logger.error(AsyncExecutors.TAG, "task failed: " + label, e.getCause());
        }
    }
}
