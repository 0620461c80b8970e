package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A pipeline that holds a list of subscriptions and runs them through chained tasks.
 */
public class EventPipeline extends ChainedTask {

    List<Subscription<?, ?>> handlers;

    public EventPipeline(AgentContext orchestrator) {
        super(null, null);
        boolean firstOnly = Subscription.firstOnly;
        handlers = new ArrayList<>();

        this.routeTask = new ChainedTask(new PipelineRouter(EventPipeline.this), orchestrator);
        this.dispatchTask = new ChainedTask(new ForwardingDispatcher(EventPipeline.this),
                new PipelineCallback(EventPipeline.this));
        if (Logger.toggleFirstOnly) {
            Subscription.firstOnly = !firstOnly;
        }
    }

    public EventPipeline add(final Subscription<?, ?> handler) {
        handlers.add(handler);
        return this;
    }

}
