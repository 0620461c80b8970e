/*
 * Concrete enrolled-tests builder; self returns this for fluent calls on the base type.
 */
package com.apptimize;

class EnrolledTestsBuilder extends EnrolledTestsBuilderBase<EnrolledTestsBuilder> {
    @Override
    protected EnrolledTestsBuilder self() {
        return this;
    }
}
