package com.apptimize;

/**
 * Keeps the original variant of the experiment being walked.
 */
class SubsetResult extends Subscription<Experiment, Variant> {
    SubsetResult() {
        super(Experiment.class);
    }

    @Override
    Variant onEnter(Experiment experiment) {
        return experiment.getOriginal();
    }
}
