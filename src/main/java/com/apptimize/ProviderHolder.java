package com.apptimize;

/**
 * Records the variant chosen for each experiment the user is in.
 */
class ProviderHolder extends AgentContext {
    private final ChangeTracker changes;
    ResultHolder mapping;

    ProviderHolder(ChangeTracker changes) {
        this.changes = changes;
    }

    @Override
    boolean visitExperiment(Experiment experiment) {
        changes.record(experiment.getId(), mapping.get());
        return true;
    }
}
