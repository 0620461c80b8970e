package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;

/**
 * Follows the layout of a view that has changes: when its children changed (an adapter view's items move at
 * every layout), its node is brought up to date.
 */
class ViewListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker tracker;
    private final WeakReference<View> viewRef;
    private int childCount;

    ViewListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.viewRef = new WeakReference<View>(view);
        this.childCount = countChildren(view);
    }

    private static int countChildren(View view) {
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
    }

    @Override
    public void onGlobalLayout() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        int count = countChildren(view);
        if (count == childCount && !(view instanceof AdapterView)) {
            return;
        }
        childCount = count;
        tracker.nodeFactory.getLayoutEvents().schedule(tracker);
    }
}
