package com.apptimize;

/**
 * Concrete {@link AbstractIdFilterBuilder}.
 */
class ReportBuilder extends AbstractIdFilterBuilder<ReportBuilder> {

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
