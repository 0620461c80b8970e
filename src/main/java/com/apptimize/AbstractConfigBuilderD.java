package com.apptimize;

/**
 * Builder of plain events ({@link EventConfig}).
 *
 * @param <T> implementing builder type
 */
public abstract class AbstractConfigBuilderD<T extends AbstractConfigBuilderD<T>> extends AbstractEventConfigBuilder<T> {
}
