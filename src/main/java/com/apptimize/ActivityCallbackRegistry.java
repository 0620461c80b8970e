/*
 * Accepts ActivityCallback instances to be told of foreground and background moves.
 */
package com.apptimize;

/**
 * PidClaimListener that receives an {@link ActivityCallback}.
 */
public interface ActivityCallbackRegistry {
    void addCallback(ActivityCallback callback);
}
