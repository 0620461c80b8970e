package com.apptimize;

import java.util.ArrayList;

/**
 * The bindings of a tracked object: reported as shown while it is on screen.
 */
class ObjectBindingList extends ArrayList<AttributeMap> {
    final ActivityViewTracker tracker;

    ObjectBindingList(ActivityViewTracker tracker, AttributeMap binding) {
        this.tracker = tracker;
        add(binding);
    }
}
