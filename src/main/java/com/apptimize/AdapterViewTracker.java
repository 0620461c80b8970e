/*
 * Tracks an AdapterView whose children are list items. It builds one child node per accepted item
 * view, tagged with that item's adapter position, through the factory's createItem. An adapter
 * reuses item views for different positions, so refresh first writes each item node's current
 * position into it and only then runs the inherited refresh. The adapter is held weakly, so child
 * collection and position updates do nothing once it has been collected. Gestures report the
 * clickable entry when the adapter view itself is clickable.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTracker extends ViewTracker {

    /**
     * Gesture entry that getGestures reports; it is set once in the static block below.
     */
    private static final String clickableTag;

    static {
        // The string constant is stored XOR-encoded.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        clickableTag = new String(chars).intern();
    }

    /**
     * Held weakly so the tracker does not keep the adapter alive. It is kept beside the superclass
     * reference because collectChildren and refresh need the AdapterView type.
     */
    private final WeakReference<AdapterView> adapterRef;
    private final NodeFactory factory;

    public AdapterViewTracker(AdapterView adapter, ExperimentSource experiment, Integer index, NodeFactory factory) {
        super(adapter, experiment, index, factory);
        this.adapterRef = new WeakReference<AdapterView>(adapter);
        this.factory = factory;
    }

    /**
     * Collects the accepted children, indexed by their adapter position.
     */
    @Override
    protected List<ViewNode> collectChildren() {
        List<ViewNode> children = new ArrayList<ViewNode>();
        AdapterView view = adapterRef.get();
        if (view == null) return children;

        // Nodes record the adapter position from getPositionForView, not the index among the
        // visible children. For example, when the list is scrolled so that position 40 is the
        // first visible row, child 0 gets position 40.
        for (int i = 0, count = view.getChildCount(); i < count; ++i) {
            if (!factory.accepts(view.getChildAt(i))) continue;
            View child = view.getChildAt(i);
            int position = view.getPositionForView(child);
            children.add(factory.createItem(child, this, position));
        }

        return children;
    }

    /** Items move to other positions at each layout: their nodes take the current ones before they resolve. */
    @Override
    public void refresh() {
        AdapterView view = adapterRef.get();
        for (int i = 0, count = view == null ? 0 : view.getChildCount(); i < count; ++i) {
            ViewNode node = factory.findNode(view.getChildAt(i));
            if (node instanceof IndexedViewTracker) {
                ((IndexedViewTracker) node).position = view.getPositionForView(view.getChildAt(i));
            }
        }
        super.refresh();
    }

    @Override
    protected JSONArray getGestures(View view) {
        JSONArray gestures = new JSONArray();
        if (view.isClickable()) gestures.put(clickableTag);
        return gestures;
    }
}
