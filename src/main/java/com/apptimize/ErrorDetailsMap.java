/*
 * Stores an exception as a single map entry: the constructor describes the exception with
 * ExceptionUtils, encrypts that text with CryptoUtils and puts it under a key resolved once in a
 * static block. The exception and config are also kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Map holding the encrypted details of an exception.
 */
class ErrorDetailsMap extends HashMap<String,Object> {

    final Exception exception;
    final MultiprocessSupport config;

    private final static String errorKey;

    static {
        errorKey = decode( "" );
    }

    /** Reverses the XOR masking of an embedded string. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each character is XORed with a mask picked by index modulo 5; index 4 gives 4 % 5 =
            // 4, which falls to default, so mask 60.
            switch (i % 5) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    ErrorDetailsMap(MultiprocessSupport config, Exception exception) {
        this.config = config;
        this.exception = exception;

        this.put(errorKey, CryptoUtils.encrypt(ExceptionUtils.describe(exception)));
    }

}
