/*
 * Runs later to install a prepared experiment state on the engine and apply its config. It holds
 * the engine's lock, so it cannot interleave with another apply.
 */
package com.apptimize;

import java.util.Set;

/**
 * Makes a prepared config the engine's current one and evaluates it, unless a newer config came in meanwhile.
 */
final class DeferredApply implements Runnable {
    private final RequestEngine engine;
    private final int version;
    private final ExperimentState state;
    private final ConfigRecord record;
    private final RefreshResult refresh;
    private final Set<Long> forced;
    private final ExperimentSnapshot snapshot;

    DeferredApply(RequestEngine engine, int version, ExperimentState state, ConfigRecord record,
                  RefreshResult refresh, Set<Long> forced, ExperimentSnapshot snapshot) {
        this.engine = engine;
        this.version = version;
        this.state = state;
        this.record = record;
        this.refresh = refresh;
        this.forced = forced;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        synchronized (engine) {
            ExperimentState current = engine.getCurrent();
            // Example: if version 7 is current, a deferred version 5 is dropped, but a deferred
            // version 7 is applied again.
            if (current != null && current.getConfig().getVersion() > version) {
                Logger.debug(RequestEngine.TAG, "Skipping config " + version + ", a newer one is current");
                return;
            }
            // The state is set first, so the engine already holds it as current while applyMessage
            // runs.
            engine.current.setState(state);
            engine.applyMessage(record, refresh, state, forced, snapshot);
        }
    }
}
