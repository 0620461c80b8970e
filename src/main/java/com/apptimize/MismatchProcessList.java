/*
 * Process list of a mismatch event, starting with one entry for the named process.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Map;

/**
 * The processes of a MismatchEvent, each with the version it was sent and its own.
 */
class MismatchProcessList extends ArrayList<Map<String, Object>> {
    final MismatchEvent outer;

    MismatchProcessList(MismatchEvent outer, String processName) {
        this.outer = outer;
        // The entry gets this list, which links back to the event.
        add(new ProcessChecksumMap(this, processName));
    }
}
