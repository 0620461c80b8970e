/*
 * Bridges the node walk to one abstract dispatch call for each node visited.
 */
package com.apptimize;

/**
 * A visitor that works on the children of the node it visits.
 */
public abstract class Dispatcher extends NodeVisitor {
    public abstract void dispatch(Node node);

    /**
     * Returns true whatever dispatch does, so the walk always goes on below the node.
     */
    @Override
    boolean visitNode(Node node) {
        dispatch(node);
        return true;
    }
}
