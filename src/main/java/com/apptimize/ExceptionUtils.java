/*
 * Static helpers that count non-null arguments, format an exception's stack trace, filter a map by
 * value type, and build an SDK and platform info string.
 */
package com.apptimize;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers for diagnostics text and value checks.
 */
final class ExceptionUtils {
    static final String SDK_VERSION = "1.0";

    private ExceptionUtils() {
    }

    /**
     * Counts how many of the four arguments are non-null. Example: ("a", null, "c", null) gives 2.
     */
    static int countNonNull(String a, String b, String c, Object d) {
        int count = 0;
        for (Object value : new Object[]{a, b, c, d}) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    static String describe(Exception e) {
        return Log.getStackTraceString(e);
    }

    /** @return the entries of {@code map} whose values are of {@code type} */
    static <T> Map<String, T> filterByType(Map<String, Object> map, Class<T> type) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Class.isInstance is false for null, so entries with null values are left out of the
            // result.
            if (type.isInstance(entry.getValue())) {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    static String getInfo() {
        // The SDK version followed by the Android release and API level in parentheses.
        return SDK_VERSION + " (" + getPlatformInfo() + ")";
    }

    static String getPlatformInfo() {
        return "Android " + Build.VERSION.RELEASE + "; API " + Build.VERSION.SDK_INT;
    }
}
