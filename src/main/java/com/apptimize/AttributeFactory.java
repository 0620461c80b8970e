/*
 * create builds an AttributeMap from a class name plus an optional keyed integer; prepare rewrites
 * numbers read from JSON in place so they match what create stores.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the attributes that describe a view (its class, and its position under a key) and brings attributes
 * read from JSON into the same form, so that equal descriptions compare equal.
 */
final class AttributeFactory {
    static final String CLASS_KEY = "class";

    private AttributeFactory() {
    }

    static AttributeMap create(Class<?> type, String key, Integer value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(CLASS_KEY, type.getName());
        // With a null value the key is not stored either, so the map holds only the class name.
        if (value != null) {
            map.put(key, value);
        }
        return new AttributeMap(map);
    }

    /** Whole numbers become Integers, as {@link #create} writes them. */
    static void prepare(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Map equality treats Long 3 and Integer 3 as different, so 3L and 2.0 become 3 and 2,
            // while 2.5, NaN and 3e10 (outside int range) are left as they are.
            if (value instanceof Number && !(value instanceof Integer)) {
                double number = ((Number) value).doubleValue();
                if (number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    entry.setValue((int) number);
                }
            }
        }
    }
}
