/*
 * Evaluates hand-built metadata for a named device without starting the SDK. evaluate stores the
 * config and the forced ids in a StateHolder, wraps it in a RequestEngine and calls applyUpdate,
 * which is expected to throw from saveState after the snapshot has been computed. The tests then
 * read that SyncSnapshot: the chosen variant ids, the running and default values, the variable
 * names and the active visual tests. Each device name opens its own pair of handles, so the
 * evaluations for different devices do not share storage.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the engine evaluates metadata for a device: the variants it is in, their values, the defaults, the tests. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * An id ending in 1 marks the variant as original, so 11 and 21 are originals and 12 and 22
     * are not. Each variant sets one string variable.
     */
    private static JSONObject variant(long id, double percent, String var, Object value) throws Exception {
        return new JSONObject().put("id", id).put("name", "v" + id).put("percent", percent).put("original", id % 10 == 1)
                .put("values", new JSONObject().put(var, new JSONObject().put("type", "string").put("value", value)));
    }

    private static JSONObject experiment(long id, JSONObject... variants) throws Exception {
        return new JSONObject().put("id", id).put("name", "e" + id).put("variants", new JSONArray(Arrays.asList(variants)));
    }

    /** Evaluates the stored state as the engine does at start; the hidden-named bridge stops it after the snapshot. */
    private static SyncSnapshot evaluate(JSONObject config, Set<Long> forced, String device) throws Exception {
        // The handles are named per device, so a repeated call for the same device reopens the
        // same stores.
        Environment env = new Environment(TestSdk.context());
        HandleProvider db = TestSdk.open("rules-" + device);
        HandleProvider cold = TestSdk.open("rules-cold-" + device);
        // false makes the holder write each setState immediately, as EngineStoreTest shows.
        StateHolder holder = new StateHolder(db, env, false);
        // The state carries app "app", the parsed config and the forced ids; the remaining fields
        // are left null or fixed.
        holder.setState(new ExperimentState("app", null, null, "p", ConfigRecord.parse(config, env), forced));
        // No processors, and a category accessor with no key values, so only the metadata and the
        // device name shape the result.
        RequestEngine engine = new RequestEngine(holder, db, cold, new ArrayList<Processor>(), null,
                new SessionInfo(env, null), new StateStore(db, env), device, "app", env, new CategoryAccessor(null) {
                    @Override
                    public Map<String, Set<String>> getKeyValues() {
                        return Collections.emptyMap();
                    }
                });
        try {
            // An empty refresh result and a default session; the evaluation happens before the
            // save step throws.
            engine.applyUpdate(new RefreshResult(new HashMap<Long, EntryValue>(), new ArrayList<>(), 0),
                    forced, new ExperimentSnapshot(null, null, null, null, null, null, SessionData.DEFAULT, -1), null);
            fail("the bridge's methods are hidden");
        } catch (NullPointerException e) {
            assertEquals("saveState", e.getStackTrace()[0].getMethodName());
        }
        // Returns the snapshot the engine computed before saveState failed.
        return engine.getSnapshot();
    }

    /**
     * Gives the running value of a variable, or null when no enrolled variant sets it.
     */
    private static Object running(SyncSnapshot snapshot, String var) {
        ExperimentValue value = snapshot.getRunningValues().get(var);
        return value == null ? null : value.getValue();
    }

    @Test
    public void eachTestPutsTheDeviceInTheVariantWhoseShareHoldsIt() throws Exception {
        JSONArray experiments = new JSONArray();
        // 200 experiments, each split 50/50: experiment e has variant e*10+1 with "a" and e*10+2
        // with "b" for variable "v"+e. For e = 3 that is 31/"a" and 32/"b".
        for (long e = 1; e <= 200; e++) {
            experiments.put(experiment(e, variant(e * 10 + 1, 50, "v" + e, "a"), variant(e * 10 + 2, 50, "v" + e, "b")));
        }
        JSONObject config = new JSONObject().put("version", 1).put("experiments", experiments);
        Set<Long> none = Collections.emptySet();
        SyncSnapshot first = evaluate(config, none, "device-1");
        // Every experiment places the device in exactly one variant, so there are 200 ids.
        assertEquals(200, first.getIds().size());
        int inB = 0;
        for (long e = 1; e <= 200; e++) {
            Long chosen = first.getTestIds().get("v" + e);
            assertTrue(chosen == e * 10 + 1 || chosen == e * 10 + 2);
            assertTrue(first.getIds().contains(chosen));
            assertEquals(chosen == e * 10 + 2 ? "b" : "a", running(first, "v" + e));
            inB += chosen == e * 10 + 2 ? 1 : 0;
        }
        // For 200 even splits the expected count in B is 100; the bounds allow about 30 either
        // way, so the check catches a skewed choice without tying the test to exact outcomes.
        assertTrue("in B " + inB + " of 200", inB > 70 && inB < 130);
        // Choices depend on the device name: the same name repeats them, and another name gives a
        // different set.
        assertEquals(first.getIds(), evaluate(config, none, "device-1").getIds());
        assertNotEquals(first.getIds(), evaluate(config, none, "device-2").getIds());
    }

    @Test
    public void outsideEveryShareTheOriginalGivesDefaultsAndForcingOverridesShares() throws Exception {
        // Experiment 1 gives both variants 0 percent. In experiment 2, variant 21 has 100 percent
        // and variant 22 has an integer variable whose value "no" is not an integer.
        JSONObject config = new JSONObject().put("version", 1).put("experiments", new JSONArray()
                .put(experiment(1, variant(11, 0, "x", "a"), variant(12, 0, "x", "b")))
                .put(experiment(2, variant(21, 100, "y", "c"), variant(22, 0, "y", "d")
                        .put("values", new JSONObject().put("y", new JSONObject().put("type", "integer").put("value", "no"))))));
        SyncSnapshot free = evaluate(config, Collections.<Long>emptySet(), "device-1");
        // Only variant 21 is entered; experiment 1 has no share left for the device.
        assertEquals(Collections.singleton(21L), free.getIds());
        assertEquals(null, running(free, "x"));
        assertEquals("c", running(free, "y"));
        // Outside every share, x takes the original variant's value "a" as a default, marked
        // isDefault.
        assertEquals("a", free.getDefaultValues().get("x").getValue());
        assertTrue(free.getDefaultValues().get("x").isDefault());
        // Names cover both the enrolled variable and the defaulted one.
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), free.getNames());

        // Forcing 12 replaces the shares entirely: even the 100 percent variant 21 is not entered,
        // and no defaults are produced.
        SyncSnapshot forced = evaluate(config, Collections.singleton(12L), "device-1");
        assertEquals(Collections.singleton(12L), forced.getIds());
        assertEquals("b", running(forced, "x"));
        assertEquals(Long.valueOf(12), forced.getTestIds().get("x"));
        assertFalse(forced.getRunningValues().containsKey("y"));
        assertTrue(forced.getDefaultValues().isEmpty());
        assertEquals(Collections.singleton("x"), forced.getNames());

        // A value of the wrong type is dropped; the forced variant still applies.
        SyncSnapshot bad = evaluate(config, Collections.singleton(22L), "device-1");
        assertEquals(Collections.singleton(22L), bad.getIds());
        // Nothing runs because the only value of variant 22 failed its type.
        assertTrue(bad.getRunningValues().isEmpty());
    }

    @Test
    public void visualTestsRunForTheVariantsTheDeviceIsInAndForRules() throws Exception {
        // Both variants name a visual test by id, and a top-level rule names test 5.
        JSONObject config = new JSONObject().put("version", 1)
                .put("experiments", new JSONArray().put(experiment(1,
                        variant(11, 100, "x", "a").put("test", new JSONObject().put("id", 11)),
                        variant(12, 0, "x", "b").put("test", new JSONObject().put("id", 12)))))
                .put("rules", new JSONArray().put(new JSONObject().put("test", new JSONObject().put("id", 5))));
        List<Long> ids = new ArrayList<>();
        for (ActiveTest test : evaluate(config, Collections.<Long>emptySet(), "device-1").getActiveTests()) {
            ids.add(test.getId());
        }
        Collections.sort(ids);
        // 5 comes from the rule and 11 from the enrolled variant; 12 is absent because the device
        // is not in it.
        assertEquals(Arrays.asList(5L, 11L), ids);
    }
}
