/*
 * Concrete AbstractIdReportBuilder; instances come from the package-private constructor taking a
 * BuilderAccessTag, and self returns this for chaining.
 */
package com.apptimize;

/**
 * Concrete {@link AbstractIdReportBuilder}.
 */
class ReportBuilder extends AbstractIdReportBuilder<ReportBuilder> {

    private ReportBuilder() {}

    /**
     * @return this builder
     */
    @Override
    protected ReportBuilder self() {
        return this;
    }

    ReportBuilder(BuilderAccessTag access) {
        this();
    }

}
