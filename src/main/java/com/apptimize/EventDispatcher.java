/*
 * Keeps one UiEvent for each object that produces views, keyed weakly so the map does not keep
 * those objects alive. A hook call replaces the target's event and hands the old one to the
 * listeners' onEvent. A view event reuses the target's current event, or creates one for the
 * queue's current activity. Listeners are called outside the map's lock.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the view hooks' calls into view events: an object that produces a view (e.g. a fragment building its
 * view for an activity) binds that view; producing one again unbinds the one before.
 */
class EventDispatcher implements ViewHookListener {
    private final ActivityHooks manager;
    /**
     * Copy-on-write, so listeners can be added while a dispatch is iterating.
     */
    private final List<ViewEventListener> listeners = new CopyOnWriteArrayList<ViewEventListener>();
    private final Map<Object, UiEvent> events = new WeakHashMap<Object, UiEvent>();

    EventDispatcher(ActivityHooks manager, Environment environment) {
        this.manager = manager;
        // With no hooks installed, nothing registers this dispatcher here.
        if (Apptimize.hooks != null) {
            Apptimize.hooks.addViewListener(this);
        }
    }

    void addListener(ViewEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onHookInvoked(Object target, Activity activity) {
        UiEvent previous;
        synchronized (events) {
            // The new event is stored before listeners hear of the old one.
            previous = events.put(target, new UiEvent(target, activity));
        }
        if (previous != null) {
            for (ViewEventListener listener : listeners) {
                listener.onEvent(previous);
            }
        }
    }

    @Override
    public void onViewEvent(Object target, View view) {
        UiEvent event;
        synchronized (events) {
            event = events.get(target);
            if (event == null) {
                // A target seen first through a view event is bound to the activity the queue
                // holds now.
                event = new UiEvent(target, manager.queue.getActivity());
                events.put(target, event);
            }
        }
        for (ViewEventListener listener : listeners) {
            listener.onViewEvent(event, view);
        }
    }

    @Override
    public void onHookReturned(Object target) {
    }

    @Override
    public void onHookFinished(Object target) {
    }

    @Override
    public void onHookCalled(Object target) {
    }
}
