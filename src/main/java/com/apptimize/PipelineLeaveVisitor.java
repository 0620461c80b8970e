/*
 * Forwards every visited node to each handler's leave, in pipeline order, and never stops the
 * walk. It is the counterpart of the enter visitor.
 */
package com.apptimize;

/**
 * Tells every handler of a pipeline that the walk leaves a node.
 */
class PipelineLeaveVisitor extends NodeVisitor {
    private final EventPipeline pipeline;

    PipelineLeaveVisitor(EventPipeline pipeline) {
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
