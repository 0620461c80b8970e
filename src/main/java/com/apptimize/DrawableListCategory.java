/*
 * Rule category whose values are checked as JSONArray, whatever item factory is passed.
 */
package com.apptimize;

import org.json.JSONArray;

/** The category of values that are JSON arrays of drawable entities (of the given factory's kinds). */
class DrawableListCategory extends RuleCategory<JSONArray> {
    DrawableListCategory(CacheFactory<?, ?> itemFactory) {
        super(JSONArray.class);
    }
}
