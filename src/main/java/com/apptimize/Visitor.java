package com.apptimize;

/**
 * Keeps the experiment being walked.
 */
class Visitor extends Subscription<Experiment, Experiment> {
    Visitor() {
        super(Experiment.class);
    }

    @Override
    Experiment onEnter(Experiment experiment) {
        return experiment;
    }
}
