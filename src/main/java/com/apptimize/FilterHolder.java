package com.apptimize;

/**
 * Lets the walk into the experiments the user is in and, within them, only into the chosen variant.
 */
class FilterHolder extends AgentContext {
    private ContextHolder context;
    private KeySet forced;
    private ResultHolder mapping;

    static ContextHolder _access$1502(FilterHolder filter, ContextHolder context) {
        return filter.context = context;
    }

    static KeySet _access$1602(FilterHolder filter, KeySet forced) {
        return filter.forced = forced;
    }

    static ResultHolder _access$1702(FilterHolder filter, ResultHolder mapping) {
        return filter.mapping = mapping;
    }

    @Override
    boolean visitExperiment(Experiment experiment) {
        if (mapping.get() != null) {
            return true;
        }
        String reason = !forced.isEmpty() ? "no variant of it is forced"
                : Boolean.TRUE.equals(context.get()) ? "the user is in no variant's share" : "targeting not met";
        Logger.verbose(RequestEngine.TAG, "Not in experiment " + experiment.getName() + ": " + reason);
        return false;
    }

    @Override
    boolean visitVariant(Variant variant) {
        return mapping.isChosen(variant);
    }
}
