/*
 * Exercises three engine records directly, without starting the SDK: AttributeMap patterns matched
 * against view attributes, LongMapStore keeping first-seen times for a set of ids, and
 * ResultMerger collecting changes per round. Each test drives one object step by step and checks
 * return values or fields after each call.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** View patterns matching views, the enrollment record, and the rounds of visual changes. */
@RunWith(RobolectricTestRunner.class)
public class EngineRecordsTest {
    /**
     * Parses the JSON text into an AttributeMap; malformed JSON throws from JSONObject.
     */
    private static AttributeMap attrs(String json) throws Exception {
        return new AttributeMap(new JSONObject(json));
    }

    @Test
    public void patternMatchesViewsHavingAllItsAttributes() throws Exception {
        AttributeMap pattern = attrs("{\"class\": \"Button\", \"index\": 2}");
        ValueLookup none = new EmptyValueLookup();
        // Both pattern keys match, giving 2: the string "2" counts as equal to the number 2, and
        // the view's extra "tag" is ignored.
        assertEquals(2, pattern.countMatches(attrs("{\"class\": \"Button\", \"index\": \"2\", \"tag\": 1}"), none));
        // A differing value makes the whole match fail with -1.
        assertEquals(-1, pattern.countMatches(attrs("{\"class\": \"Button\", \"index\": 3}"), none));
        // A missing attribute also gives -1 when the lookup has nothing for it.
        assertEquals(-1, pattern.countMatches(attrs("{\"class\": \"Button\"}"), none));
        // The lookup supplies the missing "index" as 2, so both keys match again.
        assertEquals(2, pattern.countMatches(attrs("{\"class\": \"Button\"}"), new ValueLookup() {
            @Override
            public Object get(String key) {
                return "index".equals(key) ? 2 : null;
            }
        }));
        // An empty pattern matches any view with a count of 0.
        assertEquals(0, attrs("{}").countMatches(attrs("{\"class\": \"Button\"}"), none));
    }

    @Test
    public void enrollmentRecordKeepsFirstTimesOfRunningTestsOnly() {
        LongMapStore store = new LongMapStore();
        // The new keys 1 and 2 both get time 100, and the call reports a change.
        assertTrue(store.updateKeys(new HashSet<>(Arrays.asList(1L, 2L)), 100));
        // addIfAbsent records 1 at 150 only once; the second call for 1 is refused.
        assertTrue(store.addIfAbsent(1, 150));
        assertFalse(store.addIfAbsent(1, 160));
        // Key 2 is dropped, key 3 is added at 200, and key 1 keeps its first time of 100.
        assertTrue(store.updateKeys(new HashSet<>(Arrays.asList(1L, 3L)), 200));
        Map<Long, Long> active = new HashMap<>();
        active.put(1L, 100L);
        active.put(3L, 200L);
        assertEquals(active, store.getActive());
        // The value from addIfAbsent sits in the pending map, separate from the active times.
        assertEquals(Collections.singletonMap(1L, 150L), store.getPending());
        // The same key set again changes nothing, so the result is false and the time 300 is not
        // used.
        assertFalse(store.updateKeys(new HashSet<>(Arrays.asList(1L, 3L)), 300));
        // Key 1 is left out of the set, so it is removed; key 3 keeps its time of 200.
        assertTrue(store.updateKeys(Collections.singleton(3L), 300));
        assertFalse(store.containsKey(1));
        assertEquals(Collections.singletonMap(3L, 200L), store.getActive());
    }

    @Test
    public void changesOfARoundReplaceEarlierOnesAndUntouchedOnesAreDropped() throws Exception {
        List<AttributeMap> path = Arrays.asList(attrs("{\"class\": \"List\"}"), attrs("{\"class\": \"Button\"}"));
        BaseKey first = new DefaultRule();
        BaseKey second = new DefaultRule();
        BaseKey third = new DefaultRule();
        ResultMerger leaf = new ResultMerger(path.get(1));
        // Two calls with round 1 append their items; a call with round 2 then replaces them.
        leaf.process(path, Collections.singletonList(first), 2, 1);
        leaf.process(path, Collections.singletonList(second), 2, 1);
        assertEquals(Arrays.asList(first, second), leaf.items);
        leaf.process(path, Collections.singletonList(third), 2, 2);
        assertEquals(Collections.singletonList(third), leaf.items);
        // tryUpdate with the round the items came from keeps them; a later round returns false and
        // empties the list.
        assertTrue(leaf.tryUpdate(2));
        assertEquals(Collections.singletonList(third), leaf.items);
        assertFalse(leaf.tryUpdate(3));
        assertTrue(leaf.items.isEmpty());

        ResultMerger parent = new ResultMerger(path.get(0));
        // With 1 as the third argument, the parent merger takes none of the items. tryUpdate(1)
        // then sets its version to 1, and round 2 is refused.
        parent.process(path, Collections.singletonList(first), 1, 1);
        assertTrue(parent.items.isEmpty());
        assertTrue(parent.tryUpdate(1));
        assertEquals(1, parent.version);
        assertFalse(parent.tryUpdate(2));
    }
}
