/*
 * Four plain constants with no fields or behavior of their own.
 */
package com.apptimize;

/**
 * Where {@link ActivityLifecycleTracker} stands between foreground and background.
 */
enum Phase {
    IDLE,
    FOREGROUNDED,
    SCHEDULED_BACKGROUND,
    BACKGROUNDED
}
