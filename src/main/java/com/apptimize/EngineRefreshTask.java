/*
 * Runs a NotifyTask with a null argument, right away on this thread.
 */
package com.apptimize;

/**
 * Run when another process has evaluated a config and sent its outcome here: tells this process's observers.
 */
final class EngineRefreshTask implements Runnable {
    private final RequestEngine engine;

    EngineRefreshTask(RequestEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Runs the task directly on the calling thread, not on an executor.
        new NotifyTask(engine, null).run();
    }
}
