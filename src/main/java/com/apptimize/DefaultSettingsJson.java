/*
 * Builds a JSON object of default settings. A static block resolves four key strings once, and the
 * constructor stores the integers 0, 4 and 8 under three of them. The fourth key serves as the log
 * message if a put throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettingsJson extends JSONObject {
    private static final String[] keys;

    static {
        keys = new String[ 4 ];
        keys[ 0 ] = decode( "" );
        keys[ 1 ] = decode( "" );
        keys[ 2 ] = decode( "" );
        keys[ 3 ] = decode( "" );
    }

    /** Reverses the XOR masking of an embedded string. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask is chosen by position modulo 5, so index 7 gives 7 % 5 = 2 and mask 66;
            // XORing twice with the same mask restores the input.
            switch (i % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    DefaultSettingsJson() {
        try {
            this.put(keys[ 3 ], 0);
            this.put(keys[ 0 ], 4);
            this.put(keys[ 1 ], 8);
        } catch (JSONException e) {
            Logger.error(SettingsStore.TAG, keys[ 2 ], e);
        }
    }
}
