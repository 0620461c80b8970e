package com.apptimize;

public class TrackingBuilder extends AbstractConfigBuilderC<TrackingBuilder> {
    @Override
    public TrackingBuilder self() {
        return this;
    }
}
