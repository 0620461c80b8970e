/*
 * ValueLookup that returns null for every key.
 */
package com.apptimize;

/**
 * Lookup for plain map comparisons: an attribute the compared map lacks has no value.
 */
class EmptyValueLookup implements ValueLookup {
    @Override
    public Object get(String key) {
        return null;
    }
}
