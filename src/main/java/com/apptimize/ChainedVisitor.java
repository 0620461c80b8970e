/*
 * Combines two visitors into one by letting the node accept each in turn.
 */
package com.apptimize;

/**
 * Runs two visitors on a node, one after the other; the second runs only if the first lets the walk go on.
 */
class ChainedVisitor extends NodeVisitor {
    NodeVisitor routeTask;
    NodeVisitor dispatchTask;

    ChainedVisitor(NodeVisitor first, NodeVisitor second) {
        this.routeTask = first;
        this.dispatchTask = second;
    }

    @Override
    boolean visitNode(Node node) {
        // The && short-circuit skips dispatchTask when routeTask returns false, and the combined
        // result is then false.
        return node.matches(routeTask) && node.matches(dispatchTask);
    }
}
