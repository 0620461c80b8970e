/*
 * Turns a config JSON object into one flat list of BaseKey entries. When the rules key is present,
 * the list gets a DefaultRule and then one Rule per array element. A second array adds one
 * ActionRule per element, and a single BindingRule is built from the whole object when two further
 * keys are both present. When BaseKey.mode is nonzero, each loop stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    private static final String tag = ConfigParser.class.getSimpleName();

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Parses a config JSONObject into a list of BaseKey
     * @param configObject the config JSON
     * @return a list of Rules
     */
    public static List<BaseKey> parse(JSONObject configObject) throws JSONException {
        // Read once, so every loop in this call uses the same mode.
        int mode = BaseKey.mode;
        List<BaseKey> rules = new ArrayList<BaseKey>();

        if(configObject.has(strings[6])){
            JSONArray ruleArray = configObject.getJSONArray(strings[0]);
            // Goes in ahead of the parsed rules, so it sits at index 0 whenever the rules section
            // exists. Without that section, the list has no default rule.
            rules.add(new DefaultRule());

            for (int p = 0; p < ruleArray.length(); p++) {
                Rule rule = Rule.fromJson(ruleArray.getJSONObject(p));
                rules.add(rule);

                // An unsupported rule is still added to the list; it is only logged.
                if (rule.getCategory().equals(RuleCategory.UNSUPPORTED) ) {
                    Logger.info(tag, strings[3]);
                }
                if (mode != 0) {
                    break;
                }
            }
        }

        if (configObject.has(strings[2])) {
            JSONArray segmentArray = configObject.getJSONArray(strings[1]);

            for (int p = 0; p < segmentArray.length(); p++) {
                rules.add(ActionRule.fromJson(segmentArray.getJSONObject(p)));
                if (mode != 0) {
                    break;
                }
            }
        }

        if (configObject.has(strings[5]) && configObject.has(strings[4])) {
            // Receives the whole config object rather than a sub-array.
            rules.add(BindingRule.fromJson(configObject));
        }

        // The result is never null; an object with none of the keys yields an empty list.
        return rules;
    }

    // Reverses the XOR masking applied to the embedded strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 30;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
