/*
 * A key built with null, marking where a change's property rules begin.
 */
package com.apptimize;

/**
 * Marks the start of a change's property rules; a view property that no rule sets keeps its own value.
 */
class DefaultRule extends BaseKey {
    DefaultRule() {
        super(null);
    }
}
