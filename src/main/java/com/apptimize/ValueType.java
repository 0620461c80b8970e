/*
 * Kinds of value an operator compares, from single values through collections to compounds and
 * attributes.
 */
package com.apptimize;

/**
 * The kind of value a condition's operator compares.
 */
enum ValueType {
    SINGLE, LIST, MAP, SET, COMPOUND, ATTRIBUTE, UNKNOWN
}
