/*
 * Forwards a variant and its first-time flag to the owner's fireRunListener, packaging that call
 * as a Runnable so it can be handed to an executor.
 */
package com.apptimize;

/**
 * Tells the app's run listener that a test ran.
 */
final class RunNotifyTask implements Runnable {
    final ExperimentEngine owner;
    final Variant variant;
    final boolean firstTime;

    RunNotifyTask(ExperimentEngine owner, Variant variant, boolean firstTime) {
        this.owner = owner;
        this.variant = variant;
        this.firstTime = firstTime;
    }

    @Override
    public void run() {
        owner.fireRunListener(variant, firstTime);
    }
}
