/*
 * Process-wide set of test ids used to report each test's enrollment once. Both methods
 * synchronize on the class, so across threads firstReport returns true only once per id until
 * reset.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The tests whose enrollment has been reported to the dashboard since its event stream last (re)started.
 */
final class ReportedEnrollments {
    private static final Set<Long> reported = new HashSet<Long>();

    private ReportedEnrollments() {
    }

    /** @return true the first time a test is reported in this stream */
    static synchronized boolean firstReport(long testId) {
        return reported.add(testId);
    }

    static synchronized void reset() {
        reported.clear();
    }
}
