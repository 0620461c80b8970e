package com.apptimize;

/**
 * Told the service's answer to this process's pid claim (ApptimizeManager.flushEvents).
 */
interface Listener {
    void notifyOn();

    void notifyOff();
}
