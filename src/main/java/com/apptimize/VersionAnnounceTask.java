/*
 * Runnable that logs the mismatch details and broadcasts the current version under the app key.
 * The variable name, values and sender version are kept only for the log line.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Scheduled when a call reported by another process left the service's copy of an object at another version than
 * the sender's: announces the service's version to the other processes.
 */
class VersionAnnounceTask implements Runnable {
    private final ProcessBroadcaster broadcaster;
    private final String appKey;
    private final String variableName;
    /**
     * Logged with Arrays.toString, which prints "null" for a null array.
     */
    private final Object[] variableValue;
    private final long valueVersion;
    private final long currentValueVersion;

    VersionAnnounceTask(ProcessBroadcaster broadcaster, String appKey, String variableName, Object[] variableValue, long valueVersion, long currentValueVersion) {
        this.broadcaster = broadcaster;
        this.appKey = appKey;
        this.variableName = variableName;
        this.variableValue = variableValue;
        this.valueVersion = valueVersion;
        this.currentValueVersion = currentValueVersion;
    }

    @Override
    public void run() {
        Logger.debug(ProcessBroadcaster.TAG, "announcing " + appKey + " at " + currentValueVersion + " (after " + variableName
                + Arrays.toString(variableValue) + ", sender at " + valueVersion + ")");
        // Only the current version is sent; the sender's version is not.
        broadcaster.sendEvent(appKey, currentValueVersion);
    }
}
