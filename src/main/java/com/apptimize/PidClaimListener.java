/*
 * Two callbacks, one for each answer the service can give to the claim.
 */
package com.apptimize;

/**
 * Told the service's answer to this process's pid claim (ApptimizeManager.flushEvents).
 */
interface PidClaimListener {
    void notifyOn();

    void notifyOff();
}
