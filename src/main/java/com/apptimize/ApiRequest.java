/*
 * Describes one HTTP request as plain fields and leaves parsing of a successful response body to
 * each subclass; the static encode helper prepares values for URLs.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One request of {@link ApptimizeHttpClient}: a name for the log, the address, an optional body (sent with the
 * upload method) and an optional value for the conditional-request header; parses a successful response.
 */
abstract class ApiRequest<T> {
    final String name;
    final String url;
    final String body;
    final String headerValue;

    ApiRequest(String name, String url, String body, String headerValue) {
        this.name = name;
        this.url = url;
        this.body = body;
        this.headerValue = headerValue;
    }

    abstract T parseResponse(InputStream in) throws IOException;

    static String encode(String value) {
        try {
            // Null is encoded as an empty string, and a value such as "a b&c" becomes "a+b%26c";
            // every Java platform supports UTF-8, so the catch only satisfies the checked
            // exception.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
