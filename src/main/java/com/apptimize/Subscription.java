/*
 * Holds a single current value, not a stack. Entering a node of the type replaces it, and leaving
 * one clears it to null, even when an outer node of the same type is still being walked.
 */
package com.apptimize;

/**
 * A handler of an {@link EventPipeline}: told when the walk enters and leaves each node of its kind, it keeps a
 * value for the node being walked, which the pipeline's other visitors read while they visit the node's subtree.
 *
 * @param <N> kind of node it handles
 * @param <V> value it keeps for the current node
 */
abstract class Subscription<N extends Node, V> {
    static boolean firstOnly;

    private final Class<N> type;
    private V value;

    Subscription(Class<N> type) {
        this.type = type;
    }

    abstract V onEnter(N node);

    final void enter(Node node) {
        // Nodes of other kinds leave the value untouched.
        if (type.isInstance(node)) {
            value = onEnter(type.cast(node));
        }
    }

    final void leave(Node node) {
        if (type.isInstance(node)) {
            value = null;
        }
    }

    /** @return the value for the node of this kind being walked, or null outside one */
    V get() {
        return value;
    }
}
