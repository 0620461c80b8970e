/*
 * Gives ScreenBuilderBase its concrete type, so chained calls keep returning ScreenBuilder.
 */
package com.apptimize;

class ScreenBuilder extends ScreenBuilderBase<ScreenBuilder> {

    @Override
    protected ScreenBuilder self() {
        return this;
    }

}
