package com.apptimize;

import java.util.ArrayList;

/**
 * The bindings of a tracked activity: reported as shown while it is on screen.
 */
class ActivityBindingList extends ArrayList<AttributeMap> {
    final ActivityViewTracker tracker;

    ActivityBindingList(ActivityViewTracker tracker, AttributeMap binding) {
        this.tracker = tracker;
        add(binding);
    }
}
