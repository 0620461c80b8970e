/*
 * Lifecycle contract for an object that can be started, cancelled and reset, and that exposes a
 * version number.
 */
package com.apptimize;

public interface VersionedObject {
    abstract public void start();
    abstract public void cancel();
    abstract public void reset();
    abstract public long getVersion();
}
