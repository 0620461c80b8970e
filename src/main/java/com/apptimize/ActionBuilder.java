package com.apptimize;

class ActionBuilder extends Builder<ActionBuilder> {
    ActionBuilder(j9 access) {
    }

    @Override
    protected ActionBuilder self() {
        return this;
    }
}
