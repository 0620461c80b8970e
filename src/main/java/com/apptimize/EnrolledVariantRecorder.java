/*
 * Collects, for each variant the walk reaches, its results into the output collections given to
 * the constructor. The variant id goes into variantIds. Each variable value is parsed into values,
 * and the variant that set it into valueVariants. A visual test goes into activeTests, and an
 * existing EntryValue is copied from entriesIn to entriesOut. The experiment and mapping holders
 * must be set before each variant is visited; they are only read, for logging.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a variant the user is in: its id, its variable values and which variant sets them, its visual test,
 * and carries its result entry over.
 */
class EnrolledVariantRecorder extends NodeVisitor {
    /**
     * Entries from before the walk; entriesOut receives only those of variants visited now, so
     * entries of variants left out are not copied.
     */
    private final Map<Long, EntryValue> entriesIn;
    private final Map<Long, EntryValue> entriesOut;
    private final Set<Long> variantIds;
    private final Map<String, ExperimentValue> values;
    private final Map<String, Long> valueVariants;
    private final List<ActiveTest> activeTests;
    private final Environment env;
    ExperimentHolder experiment;
    VariantDecisionHolder mapping;

    EnrolledVariantRecorder(Map<Long, EntryValue> entriesIn, Map<Long, EntryValue> entriesOut, Set<Long> variantIds,
                   Map<String, ExperimentValue> values, Map<String, Long> valueVariants, List<ActiveTest> activeTests,
                   Environment env) {
        this.entriesIn = entriesIn;
        this.entriesOut = entriesOut;
        this.variantIds = variantIds;
        this.values = values;
        this.valueVariants = valueVariants;
        this.activeTests = activeTests;
        this.env = env;
    }

    @Override
    boolean visitVariant(Variant variant) {
        Long id = variant.getVariantId();
        Logger.debug(RequestEngine.TAG, "In variant " + variant.getVariantName() + " of "
                + experiment.get().getName() + (mapping.isForced() ? " (forced)" : ""));
        variantIds.add(id);
        // A later variant with the same variable name overwrites both the value and its variant
        // id.
        for (Map.Entry<String, JSONObject> entry : variant.getValues().entrySet()) {
            try {
                values.put(entry.getKey(), VariableValueParser.parse(entry.getValue(), env));
                valueVariants.put(entry.getKey(), id);
            } catch (JSONException e) {
                Logger.warn(RequestEngine.TAG, "Bad value for " + entry.getKey(), e);
                env.getErrorReporter().report(DeviceFeature.DEFAULT, e);
            }
        }
        if (variant.getTest() != null) {
            activeTests.add(variant.getTest());
        }
        // A variant with no earlier entry gets none here.
        if (entriesIn.containsKey(id)) {
            entriesOut.put(id, entriesIn.get(id));
        }
        return true;
    }
}
