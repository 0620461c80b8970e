package com.apptimize;

/**
 * Records the variant chosen for each experiment the user is in.
 */
class ProviderHolder extends AgentContext {
    private final ChangeTracker changes;
    private ResultHolder mapping;

    ProviderHolder(ChangeTracker changes) {
        this.changes = changes;
    }

    static ResultHolder _access$1802(ProviderHolder holder, ResultHolder mapping) {
        return holder.mapping = mapping;
    }

    @Override
    boolean visitExperiment(Experiment experiment) {
        changes.record(experiment.getId(), mapping.get());
        return true;
    }
}
