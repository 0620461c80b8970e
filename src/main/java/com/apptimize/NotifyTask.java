/*
 * Passes one refresh result to every observer the engine holds, in the order its observers
 * collection yields them, on whatever thread runs the task.
 */
package com.apptimize;

/**
 * Tells the engine's observers that it has evaluated a config again.
 */
final class NotifyTask implements Runnable {
    private final RequestEngine engine;
    private final RefreshResult update;

    NotifyTask(RequestEngine engine, RefreshResult update) {
        this.engine = engine;
        this.update = update;
    }

    @Override
    public void run() {
        for (SyncObserver observer : engine.observers) {
            observer.onSync(update);
        }
    }
}
