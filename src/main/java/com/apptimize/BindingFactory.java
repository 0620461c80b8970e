/*
 * Assembles the attribute map for one binding. createWithId fills a HashMap with the kind, the
 * type's class name and, when given, the parent and the experiment id, then wraps the map in an
 * AttributeMap; create does the same with no id.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the binding that is reported while a tracked activity, view or object is shown: its kind, its class,
 * the class of what it belongs to, and the experiment it was bound for.
 */
final class BindingFactory {
    static final String KIND_KEY = "kind";
    static final String PARENT_KEY = "parent";
    static final String ID_KEY = "experiment";

    private BindingFactory() {
    }

    static AttributeMap create(String kind, Class<?> type, Object parent) {
        return createWithId(kind, type, parent, null);
    }

    /**
     * type must be non-null. A Class parent is stored by its name and any other parent by
     * toString, so a parent of String.class gives "java.lang.String". A null parent or a null id
     * leaves its key out of the map.
     */
    static AttributeMap createWithId(String kind, Class<?> type, Object parent, Integer id) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(KIND_KEY, kind);
        map.put(AttributeFactory.CLASS_KEY, type.getName());
        if (parent != null) {
            map.put(PARENT_KEY, parent instanceof Class ? ((Class<?>) parent).getName() : parent.toString());
        }
        if (id != null) {
            map.put(ID_KEY, id);
        }
        return new AttributeMap(map);
    }
}
