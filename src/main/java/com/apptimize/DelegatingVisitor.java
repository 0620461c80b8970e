/*
 * Chains two visitors on each node. Because && short-circuits, the delegate sees a node only when
 * the first visitor has matched it.
 */
package com.apptimize;

/**
 * Runs a visitor on a node, then, if it lets the walk go on, the delegate.
 */
public class DelegatingVisitor extends NodeVisitor {
    private final NodeVisitor context;
    NodeVisitor delegate;

    DelegatingVisitor(NodeVisitor context, NodeVisitor delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    boolean visitNode(Node node) {
        return node.matches(context) && node.matches(delegate);
    }
}
