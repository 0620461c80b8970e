/*
 * Gathers into a set the value names of the variants that apply to this user. With no forced
 * variants these are the variants of every experiment whose targeting matched; otherwise they are
 * only the forced variants.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the variables that tests may set for the user: those of every variant of the targeted
 * experiments, or, when variants are forced, those of the forced variants.
 */
class KeyCollector extends NodeVisitor {
    ForcedVariantHolder forced;
    TargetingMatchHolder context;
    final Set<String> keys = new HashSet<>();

    @Override
    boolean visitExperiment(Experiment experiment) {
        // With nothing forced, an experiment counts only when the targeting result is exactly
        // TRUE; a null or FALSE result skips it.
        return forced.isEmpty() ? Boolean.TRUE.equals(context.get()) : forced.get() != null;
    }

    @Override
    boolean visitVariant(Variant variant) {
        // The set keeps a name shared by several variants once.
        if (forced.isEmpty() || forced.contains(variant.getVariantId())) {
            keys.addAll(variant.getValues().keySet());
        }
        return true;
    }
}
