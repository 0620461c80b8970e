/*
 * Interface with a single no-argument dispose method that returns nothing.
 */
package com.apptimize;

public interface Releasable {
    void dispose();
}
