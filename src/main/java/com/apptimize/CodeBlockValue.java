/*
 * An experiment value whose payload is a method name; it also carries the test name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a code-block variable: the name of the method the variant runs.
 */
class CodeBlockValue extends ExperimentValue {
    static final String CODE_BLOCK = "codeblock";

    private final String testName;

    CodeBlockValue(String methodName, String testName, boolean isDefault, Object type, Object elementType) {
        // A null type defaults to "codeblock"; a null element type stays null.
        super(type == null ? CODE_BLOCK : type.toString(), elementType == null ? null : elementType.toString(),
                methodName, isDefault);
        this.testName = testName;
    }

    String getMethodName() {
        // The constructor stores methodName as the value, so the cast to String holds for values
        // made here.
        return (String) getValue();
    }

    @Override
    ExperimentValue asDefault() {
        return new CodeBlockValue(getMethodName(), testName, true, getRawValue(), getStringValue());
    }

    @Override
    JSONObject toJson() throws JSONException {
        // putOpt leaves "test" out when testName is null.
        return super.toJson().putOpt("test", testName);
    }
}
