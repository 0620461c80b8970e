package com.apptimize;

/**
 * Builder of plain events ({@link PlainEvent}).
 *
 * @param <T> implementing builder type
 */
public abstract class EventBuilderBase<T extends EventBuilderBase<T>> extends AbstractPlainEventBuilder<T> {
}
