/*
 * Holds only the test id passed to the constructor, which may be null and never changes.
 */
package com.apptimize;

/**
 * An entry parsed from a visual change config (see {@link ConfigParser}).
 */
abstract class BaseKey {
    static int mode;

    private final Long outerId;

    BaseKey(Long outerId) {
        this.outerId = outerId;
    }

    /** @return id of the test the entry belongs to, or null */
    Long getOuterId() {
        return outerId;
    }
}
