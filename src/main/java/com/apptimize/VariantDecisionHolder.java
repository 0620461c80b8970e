/*
 * Per-experiment subscription that computes the chosen variant id when an experiment is entered,
 * using three collaborators set as fields.
 */
package com.apptimize;

/**
 * Decides the variant of the experiment being walked: the forced one when variants are forced, otherwise the
 * picked one if the user meets the targeting.
 */
class VariantDecisionHolder extends Subscription<Experiment, Long> {
    VariantPicker targetSet;
    TargetingMatchHolder context;
    ForcedVariantHolder forced;

    VariantDecisionHolder() {
        super(Experiment.class);
    }

    @Override
    Long onEnter(Experiment experiment) {
        if (!forced.isEmpty()) {
            return forced.get();
        }
        Variant picked = targetSet.get();
        // A picked variant counts only when targeting gave Boolean.TRUE; a null or false match
        // gives null, meaning no variant.
        return picked != null && Boolean.TRUE.equals(context.get()) ? picked.getVariantId() : null;
    }

    boolean isChosen(Variant variant) {
        return variant.getVariantId().equals(get());
    }

    boolean isForced() {
        return !forced.isEmpty();
    }
}
