/*
 * Keeps the disabled flag that every public SDK call checks through shouldAbort, and holds back a
 * disable that arrives during setup. The expected order is onInitStart, then onInitEnd. A
 * requestDisable between them returns false and sets pending. Afterwards isPending tells the
 * caller that a disable is still owed, and setDisabled carries it out.
 */
package com.apptimize;

import android.content.Context;

/**
 * Logs each public call of the SDK and tells whether it must be skipped because the SDK has been disabled.
 * A disable that arrives while setup runs is held until setup is done.
 */
final class SessionLogger {
    /**
     * This only changes the wording of the setup-complete log line.
     */
    private final boolean multiprocess;
    /**
     * It is volatile so that shouldAbort and isDisabled can read it without taking the lock that
     * the other methods hold.
     */
    private volatile boolean disabled;
    private boolean initializing;
    private boolean pending;

    SessionLogger(Context context, boolean multiprocess) {
        this.multiprocess = multiprocess;
    }

    /** Logs the call and returns true when the SDK is disabled and the call must do nothing. */
    boolean shouldAbort(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (level == ApptimizeOptions.LogLevel.VERBOSE) {
            Logger.verbose(tag, message);
        } else {
            Logger.info(tag, message);
        }
        if (disabled) {
            Logger.warn(tag, "The SDK is disabled; the call is ignored");
        }
        return disabled;
    }

    synchronized void onInitStart() {
        initializing = true;
    }

    synchronized void onInitEnd() {
        initializing = false;
    }

    /** @return whether a disable arrived during setup and still has to be carried out */
    synchronized boolean isPending() {
        return pending;
    }

    /** @return true when the disable can be carried out now; while setup runs it is held for later instead */
    synchronized boolean requestDisable() {
        // During setup the disable is only recorded, and the caller must not disable now. Outside
        // setup the caller does the disable itself and then calls setDisabled.
        if (initializing) {
            pending = true;
            return false;
        }
        return true;
    }

    synchronized void setDisabled() {
        // Clearing pending here means a disable that was held during setup is not carried out a
        // second time.
        pending = false;
        disabled = true;
    }

    boolean isDisabled() {
        return disabled;
    }

    void complete(Environment environment) {
        Logger.info(Apptimize.TAG, "Setup complete in process " + environment.getDetail().getId()
                + (multiprocess ? " (multi-process mode)" : ""));
    }
}
