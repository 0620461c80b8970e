package com.apptimize;

/**
 * Listener that receives an {@link ActivityCallback}.
 */
public interface EventListener {
    void onEvent(ActivityCallback callback);
}
