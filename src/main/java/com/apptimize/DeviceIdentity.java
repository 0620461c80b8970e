/*
 * Locates the crash marker in the app's private files directory. The path is the same on every
 * call, and building the File neither creates it nor checks that it exists.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

/**
 * Files the SDK keeps about this device.
 */
final class DeviceIdentity {
    static final String CRASH_MARKER = "sdk_crash_marker";

    private DeviceIdentity() {
    }

    /** @return the marker file whose presence tells that the SDK crashed in an earlier run */
    static File getFile(Context context) {
        return new File(context.getFilesDir(), CRASH_MARKER);
    }
}
