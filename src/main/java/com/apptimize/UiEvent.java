/*
 * Pairs a source object with an activity through weak references, so readers must expect either
 * getter to return null once the object is collected.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * One view production by a hooked object (e.g. a fragment building its view) for an activity.
 * Holds both weakly: the event must not keep them alive.
 */
final class UiEvent {
    private final WeakReference<Object> source;
    private final WeakReference<Activity> activity;

    /**
     * Null arguments are allowed; a weak reference to null always returns null.
     */
    UiEvent(Object source, Activity activity) {
        this.source = new WeakReference<Object>(source);
        this.activity = new WeakReference<Activity>(activity);
    }

    /** @return the object that produced the view, or null once it is gone */
    Object getSource() {
        return source.get();
    }

    /** @return the activity the view was produced for, or null */
    Activity getActivity() {
        return activity.get();
    }
}
