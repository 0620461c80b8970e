/*
 * Three states of the foreground tracker, each reachable by two names. The aliases are the same
 * instances, so == compares them.
 */
package com.apptimize;

/**
 * State of {@link ForegroundTracker}. The constants go by two names: ForegroundStateSwitchMap's FIRST, SECOND and
 * THIRD are STARTED, STOPPING and STOPPED.
 */
enum ForegroundState {
    FIRST,
    SECOND,
    THIRD;

    static final ForegroundState STARTED = FIRST;
    static final ForegroundState STOPPING = SECOND;
    static final ForegroundState STOPPED = THIRD;
}
