/*
 * Keeping the names in one place gives every opener of a database the same file.
 */
package com.apptimize;

/**
 * File names of the SDK's databases.
 */
final class DbNames {
    /** Events and the engine's stored state. */
    static final String primary = "sdk_primary.db";
    /** State kept for the SDK's own use (the cached config). */
    static final String sdkInternal = "sdk_internal.db";

    private DbNames() {
    }
}
