/*
 * Handle to one SDK database, giving its config source, its session store, and stop and flush
 * controls.
 */
package com.apptimize;

public interface DatabaseHandle {

    public EventSource getConfig();

    public EventStore getSession();

    public void stop();

    /** Writes what is still pending to disk. */
    public void flush();

}
