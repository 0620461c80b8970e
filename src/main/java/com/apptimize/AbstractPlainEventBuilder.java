/*
 * Base of builders whose build step passes the builder itself to a new PlainEvent.
 */
package com.apptimize;

public abstract class AbstractPlainEventBuilder<T extends AbstractPlainEventBuilder<T>> extends AbstractBuilder<T, PlainEvent> {

    @Override
    public PlainEvent build() {
        return new PlainEvent(this);
    }

}
