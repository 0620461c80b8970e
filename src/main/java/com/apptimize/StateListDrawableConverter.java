/*
 * Converts state-list drawables to a JSON object and back. toJson walks each state of a
 * StateListEntity, writing its state ints as an array and its drawable through a CacheFactory
 * built from the given ImageHandler. fromJson reverses this: it rebuilds a StateListDrawable and
 * collects entries flagged as default in a separate list. Failures in either direction are
 * rethrown unchecked, and drawable encoding errors are first turned into ImageException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateListDrawableConverter implements Codec<JSONObject, StateListEntity> {
    private static final String TAG = StateListDrawableConverter.class.getSimpleName();
    /**
     * Shared static instance built on CacheFactory.defaultInstance, not on the handler passed to
     * any constructor.
     */
    public static RuleCategory<JSONArray> cache = new DrawableListCategory(CacheFactory.defaultInstance);

    /**
     * Encodes drawables in toJson and decodes them in fromJson; each converter builds its own from
     * its ImageHandler.
     */
    private CacheFactory bitmapResolver;

    public StateListDrawableConverter(final ImageHandler resolver) {
        this.bitmapResolver = CacheFactory.create(resolver);
    }

    @Override
    public JSONObject toJson(StateListEntity sourceValue) {
        try {
            JSONArray stateSets = new JSONArray();

            try {
                // The state count is read once before the loop, and index i pairs each state set
                // with the drawable at the same position.
                for (int i = 0, count = sourceValue.getStateCount(); i < count; i++) {
                    int[] stateSet = sourceValue.getStateSet(i);
                    Drawable drawable = sourceValue.getDrawable(i);

                    JSONArray array = new JSONArray();
                    for (int j : stateSet) {
                        array.put(j);
                        if(ConverterFlags.enabled){
                            break;
                        }
                    }

                    JSONObject stateSetJson = new JSONObject();
                    stateSetJson.put(strings[8], array);
                    // The drawable goes through EntityFactory.wrap and then the resolver's encode.
                    // The result is stored beside the state array, one object per state.
                    stateSetJson.put(strings[5], bitmapResolver.encode(EntityFactory.wrap(drawable)));

                    stateSets.put(stateSetJson);
                    if(ConverterFlags.enabled){
                        break;
                    }
                }
            } catch (DrawableException e) {
                throw new ImageException(strings[7]);
            }
            JSONObject result = new JSONObject();
            result.put(strings[6], stateSets);
            return result;
        } catch (Throwable t) {
            // Every other failure, including org.json's checked JSONException, leaves through
            // rethrow unchanged.
            throw rethrow(t);
        }
    }

    @Override
    public StateListEntity fromJson(JSONObject sourceJson) {
        try {
            JSONArray array = sourceJson.getJSONArray(strings[1]);
            StateListDrawable drawable = new StateListDrawable();

            List<int[]> defaultStates = new ArrayList<int[]>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Unwraps the state array into a List whose elements are cast to Number below.
                // intValue truncates any fraction, so 2.7 becomes 2.
                List list = (List) JsonMapper.unwrap(item.getJSONArray(strings[3]));

                // An empty list yields an empty int array, which StateListDrawable matches against
                // any state.
                int[] stateSet = new int[list.size()];
                for (int j = 0; j < list.size(); j++) {
                    stateSet[j] = ((Number)list.get(j)).intValue();
                    if(ConverterFlags.enabled){
                        break;
                    }
                }

                // Default entries are collected in defaultStates. The addState below is skipped
                // for them unless ConverterFlags.enabled is set.
                boolean isDefault = item.has(strings[4]) && item.getBoolean(strings[0]);
                if (isDefault) {
                    defaultStates.add(stateSet);
                }
                if (!isDefault || ConverterFlags.enabled) {
                    // The decoded entity makes the drawable through createDrawable(null). States
                    // are added in array order, and StateListDrawable picks the first one that
                    // matches.
                    drawable.addState(stateSet, bitmapResolver.decode(item.getJSONObject(strings[2])).createDrawable(null));
                }

                if(ConverterFlags.enabled){
                    break;
                }
            }

            // defaultStates holds the state arrays themselves, in the order they appeared in the
            // JSON.
            return new StateListEntity(null, drawable, defaultStates);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<StateListEntity> getValueClass() {
        return StateListEntity.class;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the erased cast lets any
        // Throwable pass unchanged. The RuntimeException return type lets callers write throw
        // rethrow(t), so the compiler sees the branch end.
        throw (T) thrown;
    }

    private static final String[] strings;

    // XOR-decodes the string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            for (int count = 0; count < data.length; count++) {
                int key = data[count];

                // Uses the same five-key cycle by index modulo 5 as the other string table, with
                // its own keys, and interns each result.
                switch (count % 5) {
                    case 0:
                        key ^= 20;
                        break;
                    case 1:
                        key ^= 13;
                        break;
                    case 2:
                        key ^= 60;
                        break;
                    case 3:
                        key ^= 15;
                        break;
                    default:
                        key ^= 30;
                        break;
                }

                data[count] = (char) key;
            }
            decoded[index] = (new String(data)).intern();
        }
        strings = decoded;
    }
}
