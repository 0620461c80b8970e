/*
 * A one-entry HashMap, built with a small initial capacity, holding the name and value given to
 * the constructor.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The one-attribute update that {@link ExperimentEngine#setAttributeForScope} hands to its scope store.
 */
final class AttributeSetter extends HashMap<String, Object> {
    AttributeSetter(ExperimentEngine owner, String name, Object value) {
        super(2);
        put(name, value);
    }
}
