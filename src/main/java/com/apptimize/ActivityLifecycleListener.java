package com.apptimize;

/**
 * Marks the app-wide lifecycle monitor that turns activity events into foreground and background moves.
 */
interface ActivityLifecycleListener {
}
