/*
 * As an experiment subscription, it evaluates each experiment's conditions on entry, so visitors
 * of that experiment's subtree can read the match through get(). matchesAll uses the same context
 * directly.
 */
package com.apptimize;

import java.util.List;

/**
 * Keeps the evaluation context and, for the experiment being walked, whether the user meets its targeting.
 */
class TargetingMatchHolder extends Subscription<Experiment, Boolean> {
    private final ExperimentSnapshot context;

    TargetingMatchHolder(ExperimentSnapshot context) {
        super(Experiment.class);
        this.context = context;
    }

    @Override
    Boolean onEnter(Experiment experiment) {
        return matchesAll(experiment.getConditions());
    }

    /** @return whether every condition holds; one that cannot be told counts as not holding */
    boolean matchesAll(List<Condition> conditions) {
        for (Condition condition : conditions) {
            // It stops at the first condition that is not TRUE. A null result fails like false,
            // and an empty list matches.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    ExperimentSnapshot getContext() {
        return context;
    }
}
