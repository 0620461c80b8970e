/*
 * Fallback lookup of an attribute's value by key, for entries missing from a map.
 */
package com.apptimize;

/**
 * Supplies the value of an attribute that a compared attribute map lacks.
 */
interface ValueLookup {
    Object get(String key);
}
