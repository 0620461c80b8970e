/*
 * Reports a version mismatch between this process and the service. It logs both versions and sends
 * a mismatch event through the client's event reporter.
 */
package com.apptimize;

/**
 * Scheduled when the service announced another version of an object than this process has; runs unless a matching
 * announcement cancels it in time, and reports the mismatch.
 */
class DelayedSync implements Runnable {
    private final RemoteServiceClient client;
    private final String className;
    private final long announcedVersion;
    private final long localVersion;

    /**
     * The versions are captured when the task is scheduled, so the report shows the values seen
     * then, not the current ones.
     */
    DelayedSync(RemoteServiceClient client, String className, long announcedVersion, long localVersion) {
        this.client = client;
        this.className = className;
        this.announcedVersion = announcedVersion;
        this.localVersion = localVersion;
    }

    @Override
    public void run() {
        Logger.warn(RemoteServiceClient.logTag, className + " stayed at version " + localVersion + ", the service announced " + announcedVersion);
        client.eventReporter.report(ErrorCode.MISMATCH, new MismatchEvent(client, className, null, null, announcedVersion, localVersion));
    }
}
