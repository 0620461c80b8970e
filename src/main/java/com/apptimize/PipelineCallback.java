package com.apptimize;

/**
 * Tells every handler of a pipeline that the walk leaves a node.
 */
class PipelineCallback extends AgentContext {
    private final EventPipeline pipeline;

    PipelineCallback(EventPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    boolean visitNode(Node node) {
        for (Subscription<?, ?> handler : pipeline.handlers) {
            handler.leave(node);
        }
        return true;
    }
}
