package com.apptimize;

/**
 * The walk that finds the default values.
 */
class SubsetTask extends EventPipeline {
    SubsetTask(SubsetBuilder builder) {
        super(builder);
    }
}
