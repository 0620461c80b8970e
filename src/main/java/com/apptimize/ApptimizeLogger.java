/*
 * Forwards log calls to a shared relay, tagging each one with a fixed category decoded at class
 * load and with the version reported by the session info object.
 */
package com.apptimize;

public class ApptimizeLogger {
    static final String tag = ApptimizeLogger.class.getSimpleName();
    private static final String category = decode("");

    private SharedObjectRelay sink;
    private MethodTable sessionInfo;

    ApptimizeLogger(MethodTable sessionInfo, SharedObjectRelay sink) {
        this.sessionInfo = sessionInfo;
        this.sink = sink;
    }

    public void log(String placeholder, Object... args) {
        // The version is read on every call rather than cached.
        sink.log(category, sessionInfo.getVersion(), placeholder, args);
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by position modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

}
