/*
 * Keeps an unmodifiable EnumSet copy of the scopes it was given; EnumSet.copyOf throws for an
 * empty collection that is not an EnumSet, hence the separate empty case.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Selects a merged view of one or more attribute scopes.
 */
final class AttributeKey {
    private final Set<AttributeScope> scopes;

    AttributeKey(Set<AttributeScope> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes.isEmpty()
                ? EnumSet.noneOf(AttributeScope.class) : EnumSet.copyOf(scopes));
    }

    Set<AttributeScope> getScopes() {
        return scopes;
    }
}
