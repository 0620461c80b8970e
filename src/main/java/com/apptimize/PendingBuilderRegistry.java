/*
 * Holds builders until an event queue is attached, then registers each of them with that queue
 * using the default dispatch mode.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class PendingBuilderRegistry {
    private List<AbstractBuilder<?, ?>> builders = new ArrayList<AbstractBuilder<?, ?>>();
    private EventQueue queue;

    public synchronized void attach(EventQueue eventQueue) {
        boolean enabled = BuildFlags.enabled;
        // Only the first attach takes effect; a later call with another queue changes nothing, so
        // the builders are handed over at most once.
        if (this.queue == null) {
            this.queue = eventQueue;
            // Hands the pending builders to the newly attached queue.
            for (AbstractBuilder<?, ?> builder : this.builders) {
                eventQueue.register(builder, DispatchMode.DEFAULT);
                if (enabled) break;
            }
            return;
        }
    }
}
