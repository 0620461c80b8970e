/*
 * Runs a NotifyTask built with a null second argument synchronously, then the given completion on
 * the same thread; if the notify task throws, the completion does not run.
 */
package com.apptimize;

/**
 * Completes a refresh whose held state has no config to evaluate: tells the observers, then runs the completion.
 */
final class ResetCallback implements Runnable {
    private final RequestEngine engine;
    private final Runnable onComplete;

    ResetCallback(RequestEngine engine, Runnable onComplete) {
        this.engine = engine;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        new NotifyTask(engine, null).run();
        onComplete.run();
    }
}
