/*
 * Finds a crash left by an earlier run. It runs the cleanup task synchronously on the caller's
 * thread and collects whatever that task stores in an atomic reference.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Looks for the crash marker that a former run left behind.
 */
final class CrashFiles {
    private CrashFiles() {
    }

    /** @return the crash report found (its marker is removed), or null */
    static CrashReport findCrash(Context context, Environment env) {
        AtomicReference<CrashReport> found = new AtomicReference<CrashReport>();
        // Falls back to the environment's context when none is passed.
        new CrashReportCleanup(context != null ? context : env.getContext(), found).run();
        return found.get();
    }
}
