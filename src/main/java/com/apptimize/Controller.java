package com.apptimize;

import android.content.Context;

/**
 * Carries the metric and variant calls of the facade to the engine, once setup has built it.
 */
final class Controller {
    private final Context context;
    private final ApptimizeBridge bridge;

    private Controller(Context context, ApptimizeBridge bridge) {
        this.context = context;
        this.bridge = bridge;
    }

    static Controller create(Context context, ApptimizeBridge bridge) {
        return new Controller(context, bridge);
    }

    void recordMetric(String name, double value) {
        bridge.setDouble(name, value);
    }

    void track(String name) {
        bridge.removeKey(name);
    }

    Controller variantHandler() {
        return this;
    }

    /** Forces the variant with this id for this device. */
    void handle(Long variantId) {
        bridge.getExperimentManager().addTestId(variantId);
    }

    void startImport() {
        throw new UnsupportedOperationException("gap");
    }
}
