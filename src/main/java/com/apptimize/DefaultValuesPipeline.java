/*
 * Runs the shared walk with the default-values collector as its visitor.
 */
package com.apptimize;

/**
 * The walk that finds the default values.
 */
class DefaultValuesPipeline extends EventPipeline {
    DefaultValuesPipeline(DefaultValuesCollector builder) {
        super(builder);
    }
}
