package com.apptimize;

import org.json.JSONArray;

/** The category of values that are JSON arrays of drawable entities, each converted by the given factory. */
class SimpleCache extends RuleCategory<JSONArray> {
    final CacheFactory<?, ?> itemFactory;

    SimpleCache(CacheFactory<?, ?> itemFactory) {
        super(JSONArray.class);
        this.itemFactory = itemFactory;
    }
}
