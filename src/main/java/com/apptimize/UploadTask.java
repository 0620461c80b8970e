/*
 * Runnable that calls the engine's uploadEvents on whatever thread runs it.
 */
package com.apptimize;

/**
 * Uploads the queued events in the background.
 */
final class UploadTask implements Runnable {
    final ExperimentEngine owner;

    UploadTask(ExperimentEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uploadEvents();
    }
}
