/*
 * current() returns a new key over both scopes on every call; the EnumSet inside iterates DEFAULT
 * before USER.
 */
package com.apptimize;

import java.util.EnumSet;

/**
 * The scopes that user attributes are kept in. A later scope overrides an earlier one where both hold a name.
 */
public enum AttributeScope {
    DEFAULT,
    USER;

    /** @return the key of the attributes now in effect: every scope merged */
    static AttributeKey current() {
        return new AttributeKey(EnumSet.allOf(AttributeScope.class));
    }
}
