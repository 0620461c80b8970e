/*
 * Measures setup time from construction until end(), which logs the elapsed milliseconds at debug
 * level.
 */
package com.apptimize;

/**
 * One timed pass through setup.
 */
final class Session {
    private final long start = System.currentTimeMillis();

    void end() {
        Logger.debug(Apptimize.TAG, "Setup took " + (System.currentTimeMillis() - start) + " ms");
    }
}
