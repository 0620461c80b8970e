/*
 * On each sync it hands the result's values and metrics to the owner's metrics tracker when a
 * result is present. It then tells every processed listener, even when the result is null.
 */
package com.apptimize;

/**
 * After each evaluation of a config: takes over the carried-over results and tells the app's processed listeners.
 */
final class ProcessedNotifier implements SyncObserver {
    final ExperimentEngine owner;

    ProcessedNotifier(ExperimentEngine owner) {
        this.owner = owner;
    }

    @Override
    public void onSync(RefreshResult update) {
        if (update != null) {
            owner.metricsTracker.restore(update.getValues(), update.getMetrics());
        }
        for (Apptimize.OnExperimentsProcessedListener listener : owner.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
