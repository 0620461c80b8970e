/*
 * Keeps a list of subscriptions and builds two visitor chains: pipeline entry then the
 * orchestrator, and a forwarding dispatcher then pipeline exit.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A pipeline that holds a list of subscriptions and runs them through chained tasks.
 */
public class EventPipeline extends ChainedVisitor {

    List<Subscription<?, ?>> handlers;

    public EventPipeline(NodeVisitor orchestrator) {
        super(null, null);
        boolean firstOnly = Subscription.firstOnly;
        handlers = new ArrayList<>();

        this.routeTask = new ChainedVisitor(new PipelineEnterVisitor(EventPipeline.this), orchestrator);
        this.dispatchTask = new ChainedVisitor(new ForwardingDispatcher(EventPipeline.this),
                new PipelineLeaveVisitor(EventPipeline.this));
        // Inverts the shared flag that makes ForwardingDispatcher stop after its first child.
        if (Logger.toggleFirstOnly) {
            Subscription.firstOnly = !firstOnly;
        }
    }

    /**
     * Returns this so additions can be chained.
     */
    public EventPipeline add(final Subscription<?, ?> handler) {
        handlers.add(handler);
        return this;
    }

}
