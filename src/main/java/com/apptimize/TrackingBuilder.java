/*
 * Concrete TrackingBuilderBase; self returns this so chained calls stay typed TrackingBuilder.
 */
package com.apptimize;

public class TrackingBuilder extends TrackingBuilderBase<TrackingBuilder> {
    @Override
    public TrackingBuilder self() {
        return this;
    }
}
