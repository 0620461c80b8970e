/*
 * Posts node processing to the activity scheduler, then notifies the layout callbacks.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs node updates as UI work, and tells its callbacks once a tracked subtree changed its layout.
 */
class NodeOwner {
    private final ActivityHooks scheduler;
    /**
     * The list is copy-on-write, so a callback added during notification does not disturb the
     * loop.
     */
    private final List<LayoutCallback> callbacks = new CopyOnWriteArrayList<LayoutCallback>();

    NodeOwner(ActivityHooks scheduler) {
        this.scheduler = scheduler;
    }

    void addCallback(LayoutCallback callback) {
        callbacks.add(callback);
    }

    /** Brings the node's subtree up to date, then tells the callbacks. */
    void schedule(ViewNode node) {
        scheduler.post(new NodeProcessTask(this, node));
        // Posted after the processing task, so if the scheduler runs posts in order, the callbacks
        // see the processed subtree.
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                notifyCallbacks();
            }
        });
    }

    private void notifyCallbacks() {
        for (LayoutCallback callback : callbacks) {
            callback.onLayoutChanged();
        }
    }
}
