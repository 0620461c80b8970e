/*
 * Turns int, float and boolean into their wrapper types at construction, so all later checks
 * compare against Integer, Float and Boolean only. toJava takes numbers or numeric text for
 * numbers, a Boolean or the exact text true/false for booleans, and any value's text for strings.
 * It takes image URIs for drawables when an ImageHandler is present. toJson passes plain JSON
 * types through and turns drawables into URI text.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Converts a property's values between their JSON form and the form its setter takes: numbers and booleans as
 * such, text as strings, drawables as image URIs through an {@link ImageHandler}. Integers unless told otherwise.
 */
class PropertyValueConverter {
    private final Class<?> type;
    private final ImageHandler images;

    PropertyValueConverter() {
        this(Integer.class, null);
    }

    PropertyValueConverter(Class<?> type, ImageHandler images) {
        this.type = type == int.class ? Integer.class : type == float.class ? Float.class
                : type == boolean.class ? Boolean.class : type;
        this.images = images;
    }

    /** Numbers and booleans can't be null: a missing one can't be written back. */
    private boolean isScalar() {
        return type == Integer.class || type == Float.class || type == Boolean.class;
    }

    Object toJava(Object json) throws PropertyException {
        // Java null and JSON null both count as missing; non-scalar types convert them to null.
        if (json == null || json == JSONObject.NULL) {
            if (isScalar()) {
                throw new PropertyException("no value for " + type.getSimpleName());
            }
            return null;
        }
        try {
            if (type == Integer.class) {
                // Numbers are truncated, so 2.7 becomes 2. Other values are parsed from their
                // text, so "12" becomes 12 and "1.5" fails with a PropertyException.
                return json instanceof Number ? ((Number) json).intValue() : Integer.parseInt(json.toString());
            }
            if (type == Float.class) {
                return json instanceof Number ? ((Number) json).floatValue() : Float.parseFloat(json.toString());
            }
            // Boolean targets accept only a Boolean or the exact lowercase strings; "TRUE" or 1
            // falls through to the final check and fails.
            if (type == Boolean.class && (json instanceof Boolean || "true".equals(json) || "false".equals(json))) {
                return Boolean.valueOf(json.toString());
            }
            if (type == String.class || type == CharSequence.class) {
                return json.toString();
            }
            if (images != null && Drawable.class.isAssignableFrom(type)) {
                return images.toDrawable(new URI(json.toString()));
            }
            // Any other type accepts a value that is already an instance of it.
            if (type.isInstance(json)) {
                return json;
            }
        } catch (NumberFormatException e) {
            throw new PropertyException("not a number: " + json, e);
        } catch (URISyntaxException e) {
            throw new PropertyException("not an image address: " + json, e);
        }
        throw new PropertyException("cannot convert " + json + " to " + type.getSimpleName());
    }

    Object toJson(Object value) throws PropertyException {
        if (value == null) {
            if (isScalar()) {
                throw new PropertyException("no value for " + type.getSimpleName());
            }
            return JSONObject.NULL;
        }
        // JSON-friendly values pass through unchanged. Anything else that is not a drawable
        // becomes its toString text.
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (images != null && value instanceof Drawable) {
            try {
                URI uri = images.toUri((Drawable) value);
                // A drawable the handler has no URI for becomes a JSON null.
                return uri == null ? JSONObject.NULL : uri.toString();
            } catch (URISyntaxException e) {
                throw new PropertyException("no address for " + value, e);
            }
        }
        return value.toString();
    }
}
