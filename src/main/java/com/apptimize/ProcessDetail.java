/*
 * Gives this process's pid-based id, hands tasks to a pool's executor, and rejects blocking work
 * on the main thread with an IllegalStateException.
 */
package com.apptimize;

/**
 * This process's identity and the executors that run the SDK's background work.
 */
public class ProcessDetail {
    /**
     * Taken from the current process's pid as decimal text when the instance is created.
     */
    private final String id = Integer.toString(android.os.Process.myPid());

    /** @return the identity of this process; state recorded by another process carries another one */
    public String getId() {
        return id;
    }

    public void execute(ThreadPools pool, Runnable task) {
        pool.executor().execute(task);
    }

    /** Work that may block (disk, network) must not run on the main thread. */
    public void assertOnThread() {
        if (AppEnvironment.isMainThread()) {
            throw new IllegalStateException("blocking SDK work called on the main thread");
        }
    }
}
