package com.apptimize;

/**
 * Decides the variant of the experiment being walked: the forced one when variants are forced, otherwise the
 * picked one if the user meets the targeting.
 */
class ResultHolder extends Subscription<Experiment, Long> {
    private Collector targetSet;
    private ContextHolder context;
    private KeySet forced;

    ResultHolder() {
        super(Experiment.class);
    }

    static Collector _access$1102(ResultHolder holder, Collector targetSet) {
        return holder.targetSet = targetSet;
    }

    static ContextHolder _access$1202(ResultHolder holder, ContextHolder context) {
        return holder.context = context;
    }

    static KeySet _access$1302(ResultHolder holder, KeySet forced) {
        return holder.forced = forced;
    }

    @Override
    Long onEnter(Experiment experiment) {
        if (!forced.isEmpty()) {
            return forced.get();
        }
        Variant picked = targetSet.get();
        return picked != null && Boolean.TRUE.equals(context.get()) ? picked.getVariantId() : null;
    }

    boolean isChosen(Variant variant) {
        return variant.getVariantId().equals(get());
    }

    boolean isForced() {
        return !forced.isEmpty();
    }
}
