/*
 * Creates and caches the node for each tracked view, choosing between plain, adapter and
 * adapter-item nodes. create and createItem look the view up in a weak map, so a view seen again
 * reuses its node; newNode builds a node without caching it. The shared property reader,
 * scheduler, dispatcher and a single NodeOwner are kept here for the nodes to fetch.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the nodes of tracked view trees and keeps one per view, so that a view found again under its parent
 * keeps its node (and the values kept to undo its changes). Hands the nodes the shared reader, scheduler and
 * dispatcher.
 */
class NodeFactory {
    private final PropertyReader reader;
    private final ActivityHooks scheduler;
    private final ViewActionDispatcher dispatcher;
    private final NodeOwner layoutEvents;
    private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();

    NodeFactory(ClassLoader loader, PropertyReader reader, ActivityHooks scheduler, ViewActionDispatcher dispatcher,
                Environment environment) {
        this.reader = reader;
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        // One NodeOwner serves every node this factory builds.
        this.layoutEvents = new NodeOwner(scheduler);
    }

    /** View stubs stand in for views not inflated yet: they get no node. */
    boolean accepts(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    /** A view's node as the index-th child of parent: new, or the view's node moved there. */
    ViewNode create(View view, ViewTracker parent, int index) {
        ViewNode node = nodes.get(view);
        // A view cached as an adapter item gets a fresh node when it is found as a plain child,
        // and the new node replaces the old one in the map. Only a new node is processed here.
        if (node == null || node instanceof IndexedViewTracker) {
            node = newNode(view, parent, index);
            nodes.put(view, node);
            node.process();
            return node;
        }
        // A reused node is moved to the new parent and index, and only its children are brought up
        // to date.
        node.rebind(parent, index);
        node.updateChildren();
        return node;
    }

    /** A view's node as the item at an adapter position. */
    ViewNode createItem(View view, AdapterViewTracker parent, int position) {
        ViewNode node = nodes.get(view);
        // Only an adapter-item node is reused; any other cached node is replaced. For example, a
        // view that was a plain child becomes an item node at the given position.
        if (node instanceof IndexedViewTracker) {
            // The node is rebound with no index, because an item is placed by its adapter position
            // instead.
            node.rebind(parent, null);
            ((IndexedViewTracker) node).setPosition(position);
        } else {
            node = new IndexedViewTracker(view, parent, position, this);
            nodes.put(view, node);
        }
        node.updateChildren();
        return node;
    }

    /** A node for the view that nothing else follows yet, e.g. the root of a tree. */
    ViewTracker newNode(View view, ExperimentSource scope, Integer index) {
        // An AdapterView such as a ListView gets an adapter node. The result is not cached, so
        // callers that want reuse go through create.
        if (view instanceof AdapterView) {
            return new AdapterViewTracker((AdapterView) view, scope, index, this);
        }
        return new ViewTracker(view, scope, index, this);
    }

    ViewNode findNode(View view) {
        return nodes.get(view);
    }

    PropertyReader getPropertyReader() {
        return reader;
    }

    ActivityHooks getScheduler() {
        return scheduler;
    }

    ViewActionDispatcher getDispatcher() {
        return dispatcher;
    }

    NodeOwner getLayoutEvents() {
        return layoutEvents;
    }
}
