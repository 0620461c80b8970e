/*
 * JSON object built from a RequestContext at construction time. The descriptor's describe()
 * result, the identifier and the payload are stored under three fixed keys, and the source context
 * stays reachable through the context field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class ContextJson extends JSONObject {

    final RequestContext context;

    private static final String[] keys = {
            decode(""),
            decode(""),
            decode("")
    };

    ContextJson(RequestContext context) throws JSONException {
        this.context = context;
        // describe() is called here, so context.descriptor must be non-null. A later put with one
        // of these keys replaces the stored value.
        put(keys[1], context.descriptor.describe());
        put(keys[2], context.identifier);
        put(keys[0], context.payload);
    }

    // Reverses the XOR masking applied to the embedded strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
