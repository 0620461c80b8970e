package com.apptimize;

import java.util.Set;

public abstract class AbstractIdFilterBuilder<T extends AbstractIdFilterBuilder<T>> extends AbstractBuilder<T,IdFilterConfig> {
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
    public IdFilterConfig build() {
        return new IdFilterConfig(this);
    }
}
