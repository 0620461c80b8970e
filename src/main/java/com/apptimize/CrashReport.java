/*
 * Immutable holder of the details of a crash found at startup.
 */
package com.apptimize;

/**
 * A crash found from an earlier run, with whatever details were kept (may be null).
 */
final class CrashReport {
    final Object details;

    CrashReport(Object details) {
        this.details = details;
    }
}
