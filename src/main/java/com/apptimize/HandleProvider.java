/*
 * Supplies a DatabaseHandle through its single getter, getHolder.
 */
package com.apptimize;

public interface HandleProvider {

    public DatabaseHandle getHolder();

}
