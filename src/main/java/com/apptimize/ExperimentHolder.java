/*
 * A Subscription whose input and result are both Experiment; entering returns the same experiment
 * instance.
 */
package com.apptimize;

/**
 * Keeps the experiment being walked.
 */
class ExperimentHolder extends Subscription<Experiment, Experiment> {
    ExperimentHolder() {
        super(Experiment.class);
    }

    @Override
    Experiment onEnter(Experiment experiment) {
        return experiment;
    }
}
