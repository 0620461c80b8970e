package com.apptimize;

/**
 * Builder of tracked named events ({@link NamedEvent}).
 *
 * @param <T> implementing builder type
 */
public abstract class TrackingBuilderBase<T extends TrackingBuilderBase<T>> extends AbstractNamedEventBuilder<T> {
}
