package com.apptimize;

/**
 * Builder of tracked named events ({@link RequestConfig}).
 *
 * @param <T> implementing builder type
 */
public abstract class TrackingBuilderBase<T extends TrackingBuilderBase<T>> extends AbstractRequestBuilder<T> {
}
