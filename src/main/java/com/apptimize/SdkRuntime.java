/*
 * Holds one Metadata per SdkRuntime; isEnabled reads the Apptimize static fields anew on each
 * call.
 */
package com.apptimize;

/**
 * What the facade knows of the running SDK.
 */
final class SdkRuntime {
    private final Metadata metadata = new Metadata();

    Metadata getMetadata() {
        return metadata;
    }

    /** Metadata arrives only while the SDK runs and is not disabled; only then is it worth waiting for. */
    static final class Metadata {
        boolean isEnabled() {
            // Read into a local once, so the null check and the isDisabled call use the same
            // logger.
            SessionLogger logger = Apptimize.sessionLogger;
            return Apptimize.engine != null && logger != null && !logger.isDisabled();
        }
    }
}
