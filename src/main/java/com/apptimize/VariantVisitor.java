/*
 * Visitor base whose experiment and variant visits both return true, so subclasses override only
 * the hooks they need.
 */
package com.apptimize;

/**
 * A visitor of a config's experiments and variants; by default it walks into every one.
 */
abstract class VariantVisitor extends NodeVisitor {
    @Override
    public boolean visitExperiment(Experiment experiment) {
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant) {
        return true;
    }
}
