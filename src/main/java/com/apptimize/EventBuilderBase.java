package com.apptimize;

/**
 * Builder of plain events ({@link EventConfig}).
 *
 * @param <T> implementing builder type
 */
public abstract class EventBuilderBase<T extends EventBuilderBase<T>> extends AbstractEventConfigBuilder<T> {
}
