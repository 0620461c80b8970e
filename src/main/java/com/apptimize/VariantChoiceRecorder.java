/*
 * Visitor that records, for each experiment, its id with the decision holder's variant id, which
 * may be null; mapping must be set before walking.
 */
package com.apptimize;

/**
 * Records the variant chosen for each experiment the user is in.
 */
class VariantChoiceRecorder extends NodeVisitor {
    private final ChangeTracker changes;
    VariantDecisionHolder mapping;

    VariantChoiceRecorder(ChangeTracker changes) {
        this.changes = changes;
    }

    @Override
    boolean visitExperiment(Experiment experiment) {
        changes.record(experiment.getId(), mapping.get());
        return true;
    }
}
