package com.apptimize;

/**
 * A pluggable hook that delivers activity events to listeners.
 */
public interface ForegroundNotifier {
    /**
     * Adds a listener for activity events.
     */
    void addListener(ForegroundListener listener);

    /**
     * @return whether the hook is active.
     */
    boolean isActive();
}
