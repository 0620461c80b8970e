/*
 * Map of the details of a checksum mismatch with another process: the called object, the method,
 * the printed parameters and a process list that starts with this process.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The details of a version mismatch between this process and another one, for the error report.
 */
class MismatchEvent extends HashMap<String, Object> {
    final long msgChecksum;
    /**
     * The checksums stay fields rather than map entries; the process list keeps a link back to
     * this event.
     */
    final long myChecksum;

    MismatchEvent(RemoteServiceClient client, String filename, String methodname, Object[] params, long msgChecksum, long myChecksum) {
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        put("object", filename);
        put("method", methodname);
        // Arrays.toString gives the text null for a null array.
        put("params", Arrays.toString(params));
        put("processes", new MismatchProcessList(this, AppEnvironment.getCurrentProcessName(client.context)));
    }
}
