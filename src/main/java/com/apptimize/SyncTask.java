/*
 * Calls the engine's saveState when run, so that the save can be handed to whatever runs
 * Runnables.
 */
package com.apptimize;

/**
 * Stores the enrolled test ids with the saved state after a refresh.
 */
final class SyncTask implements Runnable {
    final ExperimentEngine owner;

    SyncTask(ExperimentEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.saveState();
    }
}
