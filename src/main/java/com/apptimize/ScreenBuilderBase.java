package com.apptimize;

/**
 * Builder of the window events of screen elements: how long an element was shown.
 *
 * @param <T> implementing builder type
 */
abstract class ScreenBuilderBase<T extends ScreenBuilderBase<T>> extends WindowBuilder<T> {
}
