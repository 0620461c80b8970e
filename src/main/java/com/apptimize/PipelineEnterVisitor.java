/*
 * Forwards every visited node to each handler's enter, in pipeline order, and always continues the
 * walk. Overriding visitNode alone catches every node kind, because each kind's method delegates
 * to it.
 */
package com.apptimize;

/**
 * Tells every handler of a pipeline that the walk enters a node.
 */
class PipelineEnterVisitor extends NodeVisitor {
    private final EventPipeline pipeline;

    PipelineEnterVisitor(EventPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    boolean visitNode(Node node) {
        for (Subscription<?, ?> handler : pipeline.handlers) {
            handler.enter(node);
        }
        return true;
    }
}
