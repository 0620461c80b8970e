/*
 * Both directions push the whole input through one Base64OutputStream over a ByteArrayOutputStream
 * and close it before reading the bytes out, so whatever the stream writes on close is included.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 text of binary data (encrypted reports, data URIs of images), through {@link Base64OutputStream}.
 */
final class Base64Text {
    private Base64Text() {
    }

    static String encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Base64OutputStream base64 = new Base64OutputStream(out, Base64Codec.ENCODE);
            base64.write(data, 0, data.length);
            base64.close();
        } catch (IOException e) {
            // Turns a checked IOException into an unchecked one, so encode declares no exceptions.
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    static byte[] decode(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Characters outside ASCII become '?', which the table marks invalid, so such text fails
        // with an IOException below.
        byte[] chars = text.getBytes(StandardCharsets.US_ASCII);
        try {
            Base64OutputStream base64 = new Base64OutputStream(out, 0);
            base64.write(chars, 0, chars.length);
            base64.close();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
