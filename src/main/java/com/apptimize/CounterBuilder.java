package com.apptimize;

/**
 * Concrete {@link CountedBuilder}, identifying the properties to be wrapped by {@link CountEvent}.
 */
class CounterBuilder extends CountedBuilder<CounterBuilder> {

    private CounterBuilder() {}

    /**
     * Override for use of polymorphic builder.
     *
     * @return this builder
     */
    @Override
    protected CounterBuilder self() {
        return this;
    }

    CounterBuilder(BuilderAccessTag access) {
        this();
    }
}
