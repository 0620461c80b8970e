/*
 * Holds three process-wide executors that are created when the class is initialized and never
 * replaced, since the fields are final; the startup task hands them to the databases, stores,
 * image cache and recorder.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/*
 * Shared executors for asynchronous work.
 */
public class AsyncExecutors {
    public static final String TAG = AsyncExecutors.class.getSimpleName();

    /**
     * Each single-thread executor runs its tasks one at a time in submission order; this one also
     * accepts delayed tasks and backs ScheduledBuildTask.
     */
    public static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    // pool executor using a custom rejection handler
    public static final ThreadPoolExecutor threadPoolExecutor = ExecutorFactory.create(TAG,
                                                                                  null,
                                                                                  new RejectHandler());
}
