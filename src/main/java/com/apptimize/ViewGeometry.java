/*
 * Static helpers that place a view on its window using layout coordinates and the visible
 * rectangle.
 */
package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where a view is on its window.
 */
final class ViewGeometry {
    private ViewGeometry() {
    }

    /** @return the position of the view's parent on the window, so that adding the view's left/top places it */
    static Point originOf(View view) {
        Point origin = new Point();
        // Walks up while parents are Views; the root's parent, which is not a View, ends the loop.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            View ancestor = (View) parent;
            // Each ancestor adds its offset within its own parent minus its scroll: a parent at
            // left 10 scrolled by 4 shifts its children by 6.
            origin.x += ancestor.getLeft() - ancestor.getScrollX();
            origin.y += ancestor.getTop() - ancestor.getScrollY();
        }
        return origin;
    }

    /** @return the visible part of the view on the window as [left, top, right, bottom], or null if none shows */
    static Object clipOf(View view) {
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            // Returns JSONObject.NULL rather than Java null, so the result can be put into JSON as
            // it is.
            return JSONObject.NULL;
        }
        return new JSONArray().put(visible.left).put(visible.top).put(visible.right).put(visible.bottom);
    }
}
