/*
 * Each kind's visit method only delegates to visitNode, so a subclass that overrides visitNode
 * alone sees configs, experiments and variants alike.
 */
package com.apptimize;

/**
 * A visitor of the parsed config tree. A node calls the method for its kind; each returns false to stop the walk
 * below that node. Combinators (sequences, child walks) override {@link #visitNode(Node)}.
 */
abstract class NodeVisitor {
    boolean visitConfig(ConfigRecord config) {
        return visitNode(config);
    }

    boolean visitExperiment(Experiment experiment) {
        return visitNode(experiment);
    }

    boolean visitVariant(Variant variant) {
        return visitNode(variant);
    }

    boolean visitNode(Node node) {
        // By default the walk goes on below every node.
        return true;
    }
}
