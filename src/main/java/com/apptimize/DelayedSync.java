package com.apptimize;

/**
 * Scheduled when the service announced another version of an object than this process has; runs unless a matching
 * announcement cancels it in time, and reports the mismatch.
 */
class DelayedSync implements Runnable {
    private final RemoteServiceClient client;
    private final String className;
    private final long cookie;
    private final long currentTime;

    DelayedSync(RemoteServiceClient client, String className, long cookie, long currentTime) {
        this.client = client;
        this.className = className;
        this.cookie = cookie;
        this.currentTime = currentTime;
    }

    @Override
    public void run() {
        Logger.warn(RemoteServiceClient.logTag, className + " stayed at version " + currentTime + ", the service announced " + cookie);
        client.eventReporter.report(ErrorCode.MISMATCH, new MismatchEvent(client, className, null, null, cookie, currentTime));
    }
}
