/*
 * A subscription on Experiment nodes: when the walk enters an experiment, onEnter yields that
 * experiment's original variant as the held value.
 */
package com.apptimize;

/**
 * Keeps the original variant of the experiment being walked.
 */
class OriginalVariantHolder extends Subscription<Experiment, Variant> {
    OriginalVariantHolder() {
        super(Experiment.class);
    }

    @Override
    Variant onEnter(Experiment experiment) {
        return experiment.getOriginal();
    }
}
