/*
 * A synchronized list that fills up to its capacity and then drops new items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out list that holds at most its capacity: what is added to a full queue is dropped.
 */
final class BoundedQueue<T> {
    private final List<T> items = new ArrayList<T>();
    private final int capacity;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 2, adding a, b and c keeps [a, b]. A capacity of zero or less keeps
        // nothing.
        if (items.size() < capacity) {
            items.add(item);
        }
    }

    /** @return a copy of the items, oldest first */
    synchronized List<T> items() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<T>(items);
    }
}
