/*
 * Normalizes a base address once and builds per-app resource addresses from it.
 */
package com.apptimize;

/**
 * Where the HTTP client sends its requests. The built-in server address is not part of this code, so without an
 * override (see {@link DebugFlags}) every request address is malformed and the request fails.
 */
class ServerEndpoints {
    private final String base;

    ServerEndpoints() {
        this(null);
    }

    ServerEndpoints(String base) {
        // Null becomes empty, and surrounding whitespace and every trailing slash are removed, so
        // url joins with exactly one slash: " a// " becomes "a".
        String value = base == null ? "" : base.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        this.base = value;
    }

    /** @return the address of the given app's resource, e.g. {@code <base>/apps/<key>/summary} */
    String url(String appKey, String resource) {
        // For example, url("k", "summary") gives "a/apps/" plus the encoded key plus "/summary"; a
        // null resource leaves out the last segment.
        return base + "/apps/" + ApiRequest.encode(appKey) + (resource == null ? "" : "/" + resource);
    }
}
