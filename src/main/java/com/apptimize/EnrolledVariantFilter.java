/*
 * Node-walk filter that stops at experiments with no chosen variant and at unchosen variants. Its
 * three holders must be filled for the current experiment before its nodes are visited.
 */
package com.apptimize;

/**
 * Lets the walk into the experiments the user is in and, within them, only into the chosen variant.
 */
class EnrolledVariantFilter extends NodeVisitor {
    TargetingMatchHolder context;
    ForcedVariantHolder forced;
    VariantDecisionHolder mapping;

    @Override
    boolean visitExperiment(Experiment experiment) {
        // A chosen variant means the user is in the experiment, so the walk goes on into it.
        if (mapping.get() != null) {
            return true;
        }
        // The log reason is picked in order: a forced variant outranks matched targeting, and
        // matched targeting outranks failed targeting.
        String reason = !forced.isEmpty() ? "no variant of it is forced"
                : Boolean.TRUE.equals(context.get()) ? "the user is in no variant's share" : "targeting not met";
        Logger.verbose(RequestEngine.TAG, "Not in experiment " + experiment.getName() + ": " + reason);
        // Returning false keeps the walk out of this experiment's variants.
        return false;
    }

    @Override
    boolean visitVariant(Variant variant) {
        return mapping.isChosen(variant);
    }
}
