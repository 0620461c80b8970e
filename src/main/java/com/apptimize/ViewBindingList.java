package com.apptimize;

import java.util.ArrayList;

/**
 * The bindings of a tracked view: reported as shown while it is on screen.
 */
class ViewBindingList extends ArrayList<AttributeMap> {
    final ActivityViewTracker tracker;

    ViewBindingList(ActivityViewTracker tracker, AttributeMap binding) {
        this.tracker = tracker;
        add(binding);
    }
}
