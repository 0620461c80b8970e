package com.apptimize;

/**
 * PidClaimListener that receives an {@link ActivityCallback}.
 */
public interface ActivityCallbackRegistry {
    void onEvent(ActivityCallback callback);
}
