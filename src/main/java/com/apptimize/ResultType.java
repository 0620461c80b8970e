package com.apptimize;

/**
 * State of {@link ForegroundTracker}. The constants go by two names: ForegroundStateSwitchMap's FIRST, SECOND and
 * THIRD are STARTED, STOPPING and STOPPED.
 */
enum ResultType {
    FIRST,
    SECOND,
    THIRD;

    static final ResultType STARTED = FIRST;
    static final ResultType STOPPING = SECOND;
    static final ResultType STOPPED = THIRD;
}
