/*
 * Read-only view of named attributes: the whole set as a map, lookup by key, key presence and a
 * flag test.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeStore {

    Map<String, Object> asMap();

    Object getValue(String key);

    boolean containsKey(String key);

    boolean hasFlag(String potentialAttribute);

}
