/*
 * encodeChunk packs up to three bytes into four characters with '=' padding and decodeChunk
 * reverses one group of four through the table from lookupFor; options changes neither result, and
 * getLookup always returns the one shared table.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;

/**
 * Base64 tables and the per-chunk conversions used by {@link Base64OutputStream}.
 * Option {@link #ENCODE} encodes (else the stream decodes).
 */
final class Base64Codec {
    static final int ENCODE = 1;

    private static final byte WHITE_SPACE = -5;
    private static final byte PADDING = -1;
    private static final byte INVALID = -9;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LOOKUP = lookupFor(ALPHABET);

    private Base64Codec() {
    }

    private static byte[] lookupFor(byte[] alphabet) {
        byte[] table = new byte[128];
        java.util.Arrays.fill(table, INVALID);
        // Each alphabet character maps to its index, e.g. 'A' to 0 and '/' to 63; every other slot
        // keeps INVALID unless marked below.
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        table[' '] = WHITE_SPACE;
        table['\t'] = WHITE_SPACE;
        table['\n'] = WHITE_SPACE;
        table['\r'] = WHITE_SPACE;
        table['='] = PADDING;
        return table;
    }

    /**
     * @return for each 7-bit character its 6-bit value, -1 for padding, -5 for white space, -9 for anything else
     */
    static byte[] getLookup(int options) {
        return LOOKUP;
    }

    /** Encodes the first {@code numSigBytes} (1 to 3) bytes of {@code threeBytes} into {@code b4}, padded. */
    static byte[] encodeChunk(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        byte[] alphabet = ALPHABET;
        // Example: "Ma" (0x4D, 0x61) with numSigBytes 2 gives bits 0x4D6100, whose 6-bit groups
        // 19, 22, 4 become "TWE", and one '=' is added.
        int bits = ((threeBytes[0] & 0xFF) << 16)
                | (numSigBytes > 1 ? (threeBytes[1] & 0xFF) << 8 : 0)
                | (numSigBytes > 2 ? threeBytes[2] & 0xFF : 0);
        b4[0] = alphabet[bits >>> 18];
        b4[1] = alphabet[(bits >>> 12) & 0x3F];
        b4[2] = numSigBytes > 1 ? alphabet[(bits >>> 6) & 0x3F] : (byte) '=';
        b4[3] = numSigBytes > 2 ? alphabet[bits & 0x3F] : (byte) '=';
        return b4;
    }

    /**
     * Decodes four characters at {@code srcOffset} into {@code destination}.
     *
     * @return the number of bytes written (1 to 3)
     */
    static int decodeChunk(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        byte[] lookup = getLookup(options);
        int[] values = new int[4];
        int count = 4;
        for (int i = 0; i < 4; i++) {
            // Masking with 0x7F keeps the index inside the 128-entry table.
            byte value = lookup[source[srcOffset + i] & 0x7F];
            // '=' is accepted only in positions 2 and 3, and count becomes the first padding
            // position; white space, invalid characters, or a real character after padding all
            // throw.
            if (value == PADDING && i >= 2) {
                count = Math.min(count, i);
            } else if (value < 0 || count < 4) {
                throw new IllegalArgumentException("invalid Base64 input at " + (srcOffset + i));
            }
            values[i] = value < 0 ? 0 : value;
        }
        int bits = (values[0] << 18) | (values[1] << 12) | (values[2] << 6) | values[3];
        // Writes count - 1 bytes from the top: "TWE=" gives count 3 and bits 0x4D6100, then 0x4D
        // and 0x61, returning 2; the byte cast drops the higher bits.
        for (int i = 0; i < count - 1; i++) {
            destination[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return count - 1;
    }
}
