/*
 * Static logger that drops messages below a configured level and prints the rest to Android's log.
 * Each public method pairs one SDK level, used for filtering, with one Android priority, used for
 * printing, and all of them go through the private log method. The level starts at INFO and is
 * volatile, so a change made on one thread is seen by logging on other threads.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's logger: hands each message to Android's log when its level passes the configured one.
 */
public final class Logger {
    public static boolean toggle;
    public static boolean toggled;
    public static boolean flag;
    public static boolean enabled;
    public static boolean shouldLog;
    public static boolean verbose;
    public static boolean traceEnabled;
    public static boolean toggleFirstOnly;

    private static volatile ApptimizeOptions.LogLevel level = ApptimizeOptions.LogLevel.INFO;

    private Logger() {
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel logLevel) {
        // Null is ignored, so the level is never null and log can read its ordinal without a
        // check.
        if (logLevel != null) {
            level = logLevel;
        }
    }

    private static void log(ApptimizeOptions.LogLevel messageLevel, int priority, String tag, String msg, Throwable t) {
        // A message passes only when its level's ordinal is at least the configured level's. The
        // filter therefore depends on LogLevel's declaration order: a message whose level is
        // declared before the configured one is dropped.
        if (messageLevel.ordinal() < level.ordinal()) {
            return;
        }
        // When there is a throwable, its stack trace is appended after a newline in the same log
        // entry.
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }

    public static void trace(String tag, String msg) {
        // trace uses the same VERBOSE level and priority as verbose, without a throwable.
        log(ApptimizeOptions.LogLevel.VERBOSE, Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.VERBOSE, Log.VERBOSE, tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.DEBUG, Log.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.INFO, Log.INFO, tag, msg, t);
    }

    public static void notice(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.WARNING, Log.WARN, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.ERROR, Log.ERROR, tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        log(ApptimizeOptions.LogLevel.ERROR, Log.ERROR, tag, msg, t);
    }

    public static void severe(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, Log.ERROR, tag, msg, null);
    }

    public static void critical(String tag, String msg) {
        // Filtered as ERROR but printed with Android's ASSERT priority.
        log(ApptimizeOptions.LogLevel.ERROR, Log.ASSERT, tag, msg, null);
    }
}
