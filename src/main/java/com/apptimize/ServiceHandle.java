package com.apptimize;

public interface ServiceHandle {

    public EventSource getConfig();

    public EventStore getSession();

    public void stop();

}
