/*
 * Holds a read-only, string-keyed attribute set that is built from a JSON object or a map,
 * converted back to JSON, or checked against another set. JSON values are converted to Java values
 * on the way in. countMatches fills gaps in the other set from a lookup. Static helpers convert
 * between JSON arrays and lists of these maps.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeMap implements Serializable {
    private final Map<String, Object> attributes;

    /**
     * Each non-null key's value goes through JsonMapper.toJava. AttributeFactory.prepare sees the
     * mutable map before it is wrapped read-only, so whatever it changes is kept.
     */
    public AttributeMap(JSONObject obj) throws JSONException {
        boolean flag = ControlFlags.flag;
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator iter = obj.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            if (key != null) {
                map.put(key, JsonMapper.toJava(obj.get(key)));
            }
            if (flag) {
                break;
            }
        }
        AttributeFactory.prepare(map);
        attributes = Collections.unmodifiableMap(map);
    }

    public AttributeMap(Map<String, Object> map) {
        // Copies the given map first, so later changes to the caller's map do not show here; the
        // values themselves are shared.
        attributes = Collections.unmodifiableMap(new HashMap(map));
    }

    public JSONObject toJson() {
        return new JSONObject(attributes);
    }

    /**
     * Counts the attributes of this object that match the other one.
     *
     * @return -1 if they don't match, otherwise the number of similar attributes is returned.
     **/
    public int countMatches(AttributeMap other, ValueLookup lookup) {
        boolean flag = ControlFlags.flag;
        // With the control flag off, every key of this map must match: the result is this map's
        // size, an empty map gives 0 and one mismatch gives -1. For example, with this {a:1,b:2},
        // other {a:1} and a lookup giving b, the result is 2 if ValueComparator.matches accepts
        // both pairs, otherwise -1.
        int ret = 0;
        for (String key : attributes.keySet()) {
            // Attributes missing from the other object are taken from the lookup.
            Object comp;
            // containsKey is used rather than a null check, so a key present in the other map with
            // a null value is compared as null instead of being looked up.
            if (other.attributes.containsKey(key)) {
                comp = other.attributes.get(key);
                if (flag) {
                    comp = lookup.get(key);
                }
            } else {
                comp = lookup.get(key);
            }

            if (ValueComparator.matches(attributes.get(key), comp)) {
                ret++;
                if (!flag) {
                    continue;
                }
            }
            ret = -1;
            break;
        }
        return ret;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AttributeMap)) {
            return false;
        }

        // Basic attribute comparison
        AttributeMap otherAttributes = (AttributeMap) other;
        return attributes.equals(otherAttributes.attributes);
    }

    public static List<AttributeMap> fromJsonArray(JSONArray arr) throws JSONException {
        boolean flag = ControlFlags.flag;
        List<AttributeMap> list = new ArrayList<AttributeMap>();
        // getJSONObject throws JSONException for an element that is not an object, which ends the
        // whole conversion.
        for (int i = 0; i < arr.length(); ++i) {
            list.add(new AttributeMap(arr.getJSONObject(i)));
            if (flag) {
                break;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<AttributeMap> attributes) {
        boolean flag = ControlFlags.flag;
        JSONArray arr = new JSONArray();
        for (AttributeMap attr : attributes) {
            arr.put(attr.toJson());
            if (flag) {
                break;
            }
        }
        return arr;
    }
}
