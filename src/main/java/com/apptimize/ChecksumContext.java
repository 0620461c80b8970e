package com.apptimize;

import java.util.ArrayList;
import java.util.Map;

/**
 * The processes of a MismatchEvent, each with the version it was sent and its own.
 */
class ChecksumContext extends ArrayList<Map<String, Object>> {
    final MismatchEvent outer;

    ChecksumContext(MismatchEvent outer, String processName) {
        this.outer = outer;
        add(new ProcessChecksumMap(this, processName));
    }
}
