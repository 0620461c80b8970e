/*
 * Reads a view group's child count, clipping flags and layout mode into a new JSON object on each
 * call.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a view group lays out and clips its children (the clipping getters need API level 18).
 */
final class ViewHierarchyReader {
    private ViewHierarchyReader() {
    }

    static JSONObject read(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("childCount", group.getChildCount());
        json.put("clipChildren", group.getClipChildren());
        json.put("clipToPadding", group.getClipToPadding());
        json.put("layoutMode", group.getLayoutMode());
        return json;
    }
}
