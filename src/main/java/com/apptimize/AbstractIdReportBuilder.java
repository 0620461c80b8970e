/*
 * Base of builders for IdReportEvent that carry a limit and a set of ids; each setter stores its
 * value and returns self(), typed as the concrete builder, so calls chain.
 */
package com.apptimize;

import java.util.Set;

public abstract class AbstractIdReportBuilder<T extends AbstractIdReportBuilder<T>> extends AbstractBuilder<T,IdReportEvent> {
    int limit;
    Set<Long> ids;

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    @Override
    public IdReportEvent build() {
        return new IdReportEvent(this);
    }
}
