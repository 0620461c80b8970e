package com.apptimize;

class ActionBuilder extends Builder<ActionBuilder> {
    ActionBuilder(BuilderAccessTag access) {
    }

    @Override
    protected ActionBuilder self() {
        return this;
    }
}
