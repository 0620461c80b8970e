/*
 * A ValueSource whose resolve checks five maps of the snapshot in turn and returns the first hit;
 * writeTo records only the name under "attribute".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named value of the user: a custom attribute, a default attribute, a stored user attribute, a feature toggle
 * or a category, looked up in that order.
 */
class AttributeValueSource extends ValueSource {
    AttributeValueSource(String attribute) {
        super(attribute);
    }

    @Override
    Object resolve(ExperimentSnapshot ctx) {
        // containsKey rather than a null test, so a name present with a null value stops the
        // search here and yields null.
        if (ctx.getCustomAttributes().containsKey(name)) {
            return ctx.getCustomAttributes().get(name);
        }
        if (ctx.getDefaultAttributes().containsKey(name)) {
            return ctx.getDefaultAttributes().get(name);
        }
        AttributeStore store = ctx.getAttributes();
        // Only the store may be null; then it is skipped.
        if (store != null && store.containsKey(name)) {
            return store.getValue(name);
        }
        if (ctx.getToggles().containsKey(name)) {
            return ctx.getToggles().get(name);
        }
        return ctx.getCategories().get(name);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put("attribute", name);
    }
}
