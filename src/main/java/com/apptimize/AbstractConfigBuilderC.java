package com.apptimize;

/**
 * Builder of tracked named events ({@link RequestConfig}).
 *
 * @param <T> implementing builder type
 */
public abstract class AbstractConfigBuilderC<T extends AbstractConfigBuilderC<T>> extends AbstractRequestBuilder<T> {
}
