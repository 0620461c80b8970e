/*
 * Keeps its own copy of the forced variant ids, empty when given null. On entering an experiment
 * it returns the first of the experiment's variants, in getVariants order, whose id is in that
 * set, or null when none is. Example: ids {7, 9} and variants 5, 9, 7 give 9.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The variant ids forced for the user and, for the experiment being walked, its forced variant.
 */
class ForcedVariantHolder extends Subscription<Experiment, Long> {
    private final Set<Long> ids;

    ForcedVariantHolder(Set<Long> ids) {
        super(Experiment.class);
        this.ids = ids == null ? Collections.<Long>emptySet() : new HashSet<>(ids);
    }

    @Override
    Long onEnter(Experiment experiment) {
        for (Variant variant : experiment.getVariants()) {
            if (ids.contains(variant.getVariantId())) {
                return variant.getVariantId();
            }
        }
        return null;
    }

    /** @return whether no variant is forced, so that variants are chosen normally */
    boolean isEmpty() {
        return ids.isEmpty();
    }

    boolean contains(Long variantId) {
        return ids.contains(variantId);
    }
}
