package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable set of rule conditions, read from and written to JSON.
 */
public class RuleSet {

    /** Reusable empty instance. */
    public static final RuleSet EMPTY = new RuleSet(Collections.<Condition> emptyList());

    /** The set of rules. */
    private final List<Condition> rules;

    /** String keys used to represent ruleset JSON dictionary contents */
    private static final String[] jsonKeys;

    static {
    jsonKeys = new String[ 2 ];
    jsonKeys[ 0 ] = decode( "" );
    jsonKeys[ 1 ] = decode( "" );
    }

    /** Reverses the XOR masking of an embedded string. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Initialize a RuleSet
     *
     * @param rules The set of rules for this RuleSet
     */
    public RuleSet(List<Condition> rules) {
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    /**
     * Create a RuleSet by parsing JSON
     *
     * @param ruleSetDict The JSON to be parsed to create this RuleSet
     * @param environment The environment to be used in creating this RuleSet
     */
    static RuleSet parse(JSONObject ruleSetDict, final Environment environment) throws JSONException {

        List<Condition> rules = new ArrayList<>();

        JSONArray ruleDict = ruleSetDict.optJSONArray( jsonKeys[1] );

        if ( ruleDict != null ) {
            for (int i = 0; i < ruleDict.length(); i++) {
                JSONObject restriction = ruleDict.getJSONObject( i );
                Condition condition = Condition.fromJson( restriction, environment );
                rules.add( condition );
            }
        }
        return new RuleSet( rules );
    }

    void toJson(JSONObject json) throws JSONException {
        if (!rules.isEmpty()) {
            JSONArray rulesJson = new JSONArray();
            for (Condition rule : rules) {
                rulesJson.put(rule.toJson());
            }
            json.put(jsonKeys[0], rulesJson);
        }
    }

    /** Get the rules in this set. */
    List<Condition> getRules() {
        return rules;
    }
}
