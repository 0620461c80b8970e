/*
 * Event pipeline that carries the user key, passed in as appKey, which VariantPicker reads when
 * bucketing.
 */
package com.apptimize;

/**
 * The walk that finds the variants a user is in; it carries the user key variants are picked by.
 */
class VariantSelectionPipeline extends EventPipeline {
    private final String appKey;

    VariantSelectionPipeline(String appKey, ChainedVisitor orchestrator) {
        super(orchestrator);
        this.appKey = appKey;
    }

    String getAppKey() {
        return appKey;
    }
}
