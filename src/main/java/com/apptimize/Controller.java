/*
 * Thin facade over the bridge that forwards metric, event and variant calls unchanged. The same
 * instance also serves as its own variant handler.
 */
package com.apptimize;

import android.content.Context;

/**
 * Carries the metric and variant calls of the facade to the engine, once setup has built it.
 */
final class Controller {
    private final ApptimizeBridge bridge;

    private Controller(ApptimizeBridge bridge) {
        this.bridge = bridge;
    }

    static Controller create(Context context, ApptimizeBridge bridge) {
        return new Controller(bridge);
    }

    void recordMetric(String name, double value) {
        bridge.setDouble(name, value);
    }

    void track(String name) {
        // Counts one occurrence of the named event on the bridge.
        bridge.countEvent(name);
    }

    /**
     * Returns this same object, so variant calls arrive at handle().
     */
    Controller variantHandler() {
        return this;
    }

    /** Forces the variant with this id for this device. */
    void handle(Long variantId) {
        // The id is added to the experiment manager's test id set as given.
        bridge.getExperimentManager().addTestId(variantId);
    }

    /** Importing needs an analytics library to import from; this program names none, so there is nothing to start. */
    void startImport() {
        Logger.info(Apptimize.TAG, "No third-party event source to import from");
    }
}
