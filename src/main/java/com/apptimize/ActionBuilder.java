package com.apptimize;

class ActionBuilder extends Builder<ActionBuilder> {
    @Override
    protected ActionBuilder self() {
        return this;
    }
}
