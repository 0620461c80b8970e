/*
 * Process-wide static flag, level and mode, which stay false and zero until assigned.
 */
package com.apptimize;

final class ControlFlags {
    static boolean flag;
    static int level;
    static int mode;

    private ControlFlags() {
    }
}
