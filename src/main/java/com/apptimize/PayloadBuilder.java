package com.apptimize;

/**
 * The walk that finds the variants a user is in; it carries the user key variants are picked by.
 */
class PayloadBuilder extends EventPipeline {
    private final String appKey;

    PayloadBuilder(String appKey, ChainedTask orchestrator) {
        super(orchestrator);
        this.appKey = appKey;
    }

    String getAppKey() {
        return appKey;
    }
}
