/*
 * Runs the callbacks that ImageCache queued under one fetch generation. The list is removed from
 * pendingCallbacks before running, so each list runs at most once.
 */
package com.apptimize;

import java.util.List;

/** Runs the callbacks waiting for a fetch generation of the {@link ImageCache}; a superseded generation has none. */
class PendingCallbacksRunnable implements Runnable {
    private final ImageCache cache;
    private final int generation;

    PendingCallbacksRunnable(ImageCache cache, int generation) {
        this.cache = cache;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<Runnable> callbacks = cache.pendingCallbacks.remove(generation);
        // A missing list, because it was already drained or never queued, runs nothing.
        if (callbacks == null) {
            return;
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
