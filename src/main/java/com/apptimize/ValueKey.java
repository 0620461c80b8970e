/*
 * Abstract key that passes an outer id to BaseKey; subclasses supply a key string and a label.
 */
package com.apptimize;

public abstract class ValueKey extends BaseKey {
    protected ValueKey(Long outerId) {
        super(outerId);
    }

    public abstract String getKey();

    public abstract String getLabel();
}
