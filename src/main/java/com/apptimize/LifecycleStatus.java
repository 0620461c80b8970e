/*
 * The four states of the app's foreground history, starting at NONE.
 */
package com.apptimize;

/**
 * The last move {@link ActivityLifecycleTracker} told its listeners of; replayed to listeners that come later.
 */
enum LifecycleStatus {
    /**
     * No move has been told yet.
     */
    NONE,
    FIRST_FOREGROUND,
    BACKGROUND,
    RETURNED_TO_FOREGROUND
}
