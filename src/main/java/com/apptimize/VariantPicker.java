/*
 * Subscription whose value, on entering an experiment, is the variant the user's bucket falls in,
 * using the key from the pipeline field.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Picks, for the experiment being walked, the variant whose share of users holds the user: the user's bucket is
 * a stable hash of the user's key and the experiment id, from 0 to 100, and each variant holds the next
 * {@code percent} of it. A user past the last share is in no variant.
 */
class VariantPicker extends Subscription<Experiment, Variant> {
    VariantSelectionPipeline builder;

    VariantPicker() {
        super(Experiment.class);
    }

    @Override
    Variant onEnter(Experiment experiment) {
        double bucket = bucket(builder.getAppKey(), experiment.getId());
        double end = 0;
        for (Variant variant : experiment.getVariants()) {
            end += variant.getPercent();
            // For example, shares of 50 and 30 give ranges [0, 50) and [50, 80); a bucket of 62.5
            // picks the second variant and 85 picks none.
            if (bucket < end) {
                return variant;
            }
        }
        return null;
    }

    static double bucket(String userKey, long experimentId) {
        CRC32 crc = new CRC32();
        crc.update((userKey + "/" + experimentId).getBytes(StandardCharsets.UTF_8));
        // The CRC32 value modulo 10000, divided by 100, gives a bucket from 0.00 to 99.99 in steps
        // of 0.01.
        return (crc.getValue() % 10000) / 100.0;
    }
}
