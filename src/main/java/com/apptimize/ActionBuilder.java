/*
 * Fills in the fluent builder's self type by returning this.
 */
package com.apptimize;

class ActionBuilder extends TimedEventBuilder<ActionBuilder> {
    ActionBuilder(BuilderAccessTag access) {
    }

    @Override
    protected ActionBuilder self() {
        return this;
    }
}
