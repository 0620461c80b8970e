/*
 * Renders a view into a bitmap and stores its width, height and base64 PNG as JSON fields. While
 * the view draws, the tracker's busy flag is raised.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture of a view as the dashboard shows it: its size and a PNG of it, base64 encoded (none for an empty view).
 */
class SnapshotJson extends JSONObject {
    final ViewTracker tracker;

    SnapshotJson(ViewTracker tracker, View view) {
        this.tracker = tracker;
        int width = view.getWidth();
        int height = view.getHeight();
        try {
            put("width", width);
            put("height", height);
            // A view with zero width or height gets only its size, because a bitmap needs both
            // dimensions above zero.
            if (width > 0 && height > 0) {
                put("png", draw(view, width, height));
            }
        } catch (JSONException e) {
            // The checked JSONException leaves the constructor through ViewTracker.sneakyThrow
            // instead of being declared.
            throw ViewTracker.<RuntimeException>sneakyThrow(e);
        }
    }

    private String draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Setters that the view calls while drawing are not the app's changes.
        boolean busy = tracker.busy;
        // The earlier value is restored in finally rather than set to false, so a nested snapshot
        // leaves an outer one's busy flag as it was, even if draw throws.
        tracker.busy = true;
        try {
            view.draw(new Canvas(bitmap));
        } finally {
            tracker.busy = busy;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect. The bitmap is recycled only
        // after compress has read its pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        // NO_WRAP keeps the base64 text on one line inside the JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
