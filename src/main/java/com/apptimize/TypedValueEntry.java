/*
 * Base for config entries keyed by an outer id; subclasses supply the type name and the JSON
 * value.
 */
package com.apptimize;

/**
 * An entry of a change config that sets a value of a named type; {@link ImageCache} looks in the values of image
 * types for the images to fetch.
 */
abstract class TypedValueEntry extends BaseKey {
    TypedValueEntry(Long outerId) {
        super(outerId);
    }

    /** @return name of the value's type */
    abstract String getName();

    /** @return the value in JSON form */
    abstract Object getValue();
}
