package com.apptimize;

public interface HandleProvider {

    public ServiceHandle getHolder();

}
