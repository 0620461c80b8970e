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

        this.routeTask = new ChainedTask(new PipelineRouter(EventPipeline.this, null), orchestrator);
        this.dispatchTask = new ChainedTask(new ForwardingDispatcher(EventPipeline.this),
                new PipelineCallback(EventPipeline.this, null));
        if (AppLog.toggleFirstOnly) {
            Subscription.firstOnly = !firstOnly;
        }
    }

    public EventPipeline addHandler(final Subscription<?, ?> handler) {
        handlers.add(handler);
        return this;
    }

}
