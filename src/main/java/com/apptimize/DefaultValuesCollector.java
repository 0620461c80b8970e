/*
 * Walks the config tree to fill the defaults map. visitExperiment enters an experiment only when
 * it has an original variant and its targeting holder holds TRUE. visitVariant then parses every
 * value of that original variant into a default and skips every other variant.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the default values: those of the original variant of each experiment whose targeting the user meets.
 * Which variant sets a value, and visual tests, are left to the variants the user is in.
 */
class DefaultValuesCollector extends NodeVisitor {
    private final Map<String, ExperimentValue> defaults;
    private final Environment env;
    /**
     * Both holders must be set for the current experiment before visitExperiment runs, since a
     * null holder would throw there.
     */
    OriginalVariantHolder original;
    TargetingMatchHolder context;

    DefaultValuesCollector(Map<String, ExperimentValue> defaults, Map<String, Long> valueVariants, List<ActiveTest> activeTests,
                  Environment env) {
        this.defaults = defaults;
        this.env = env;
    }

    @Override
    boolean visitExperiment(Experiment experiment) {
        // A null targeting result counts as not matched, because only Boolean.TRUE passes.
        return original.get() != null && Boolean.TRUE.equals(context.get());
    }

    @Override
    boolean visitVariant(Variant variant) {
        if (variant != original.get()) {
            return false;
        }
        for (Map.Entry<String, JSONObject> entry : variant.getValues().entrySet()) {
            try {
                defaults.put(entry.getKey(), VariableValueParser.parse(entry.getValue(), env).asDefault());
            } catch (JSONException e) {
                Logger.warn(RequestEngine.TAG, "Bad default value for " + entry.getKey(), e);
                env.getErrorReporter().report(DeviceFeature.DEFAULT, e);
            }
        }
        return true;
    }
}
