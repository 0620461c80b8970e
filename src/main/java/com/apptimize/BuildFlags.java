/*
 * Two process-wide static switches, both false until code sets them.
 */
package com.apptimize;

final class BuildFlags {
    static boolean debug;
    static boolean enabled;

    private BuildFlags() {
    }
}
