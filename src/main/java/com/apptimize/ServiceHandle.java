package com.apptimize;

public interface ServiceHandle {

    public EventSource getConfig();

    public EventStore getSession();

    public void stop();

    /** Writes what is still pending to disk. */
    public void flush();

}
