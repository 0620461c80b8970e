/*
 * Visitor that appends every experiment and variant it meets, in visit order, to a list owned by
 * the caller, and never stops the walk.
 */
package com.apptimize;

import java.util.List;

class NodeListCollector extends VariantVisitor {
    NodeListCollector(List variants) {
        this.variants = variants;
    }

    @Override
    public boolean visitVariant(Variant variant) {
        variants.add(variant);
        return true;
    }

    @Override
    public boolean visitExperiment(Experiment experiment) {
        variants.add(experiment);
        return true;
    }

    final List variants;
}
