package com.apptimize;

class ConditionBuilder extends ConditionBuilderBase<ConditionBuilder> {
    @Override
    protected ConditionBuilder self() {
        return this;
    }
}
