package com.apptimize;

/**
 * Builder fragment for tracking which sets a time window configuration property.
 *
 * @param <T> implementing builder type
 */
public abstract class WindowBuilder<T extends WindowBuilder<T>> extends AbstractBuilder<T,WindowEvent> {

    long window;

    /**
     * Sets the time window.
     *
     * @param window the time window
     *
     * @return interface for chaining
     */
    public T setWindow(long window) {
        this.window=window;
        return self();
    }

    /**
     * Construct the configured window event.
     *
     * {@inheritDoc}
     */
    @Override
    public WindowEvent build() {
        return new WindowEvent(this);
    }

}
