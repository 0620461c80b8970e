/*
 * Turns a JSON object into one of three action config kinds by comparing its type field with
 * stored key constants. Any unmatched type keeps the whole JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ActionConfig {

    /**
     * The type field must be present, or getString throws JSONException. The checks run in order
     * and the first match wins, so the named case is tested before the empty case.
     */
    public static ActionConfig fromJson(JSONObject jsonObject) throws JSONException {
        String type = jsonObject.getString(KEYS[3]);
        if (KEYS[0].equals(type)) {
            return new NamedActionConfig(jsonObject.getString(KEYS[2]));
        } else if (KEYS[1].equals(type)) {
            return new EmptyActionConfig();
        } else {
            return new JsonActionConfig(jsonObject);
        }
    }

    public abstract JSONObject toJson();

    /**
     * The keys are unmasked once, when the class loads, and interned. The equals checks in
     * fromJson compare against this unmasked text.
     */
    static final String[] KEYS = decode("", "", "", "");

    // Reverses the XOR masking applied to the string constants.
    private static String[] decode(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each character is XORed with a key chosen by its position modulo 5, so the key
                // pattern repeats every five characters.
                chars[i] = (char) (chars[i] ^ mask(i));
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 120;
            case 1:
                return 100;
            case 2:
                return 99;
            case 3:
                return 32;
            default:
                return 68;
        }
    }
}
