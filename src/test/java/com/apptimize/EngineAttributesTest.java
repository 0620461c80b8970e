/*
 * Checks user attributes and the customer user id in two ways: through the static Apptimize
 * facade, before and after the SDK starts, and directly on a ScopedAttributeStore built over an
 * opened handle. Each test runs after TestSdk.reset. The relaunch cases open the same handle name
 * again and read back what the earlier instance stored.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User attributes by scope: through the facade of a started SDK, and the rules of the scope store. */
@RunWith(RobolectricTestRunner.class)
public class EngineAttributesTest {
    @Before
    public void reset() {
        TestSdk.reset();
    }

    /**
     * Builds a map from alternating keys and values, so map("a", 2, "b", "x") gives {a=2, b=x}. An
     * odd count throws ArrayIndexOutOfBoundsException when it reads the missing last value, and a
     * repeated key keeps its later value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void userAttributesAndCustomerIdThroughTheFacade() {
        TestSdk.start(new ApptimizeOptions());
        Apptimize.setUserAttribute("a", 1);
        // The bulk call merges into what is already there: "a" goes from 1 to 2, and "b" and "c"
        // are added.
        Apptimize.setUserAttributes(map("a", 2, "b", "x", "c", true));
        // A null value removes the key, which is why the expected map has no "c".
        Apptimize.setUserAttribute("c", null);
        Apptimize.setCustomerUserId("customer");
        assertEquals(map("a", 2, "b", "x"), Apptimize.getUserAttributes());
        assertEquals("customer", Apptimize.getCustomerUserId());

        // Clearing attributes leaves the customer user id alone, as the next assertion shows.
        Apptimize.clearUserAttributes();
        assertTrue(Apptimize.getUserAttributes().isEmpty());
        assertEquals("customer", Apptimize.getCustomerUserId());
    }

    @Test
    public void valuesSetBeforeSetupReachTheEngineAndOutliveARelaunch() {
        // These calls come before any setup; the assertions after initialize show they were held
        // and handed to the engine.
        Apptimize.setUserAttribute("a", 1);
        Apptimize.setCustomerUserId("customer");
        TestSdk.initialize(new ApptimizeOptions());
        assertEquals(map("a", 1), Apptimize.getUserAttributes());
        assertEquals("customer", Apptimize.getCustomerUserId());

        Apptimize.setUserAttribute("d", 1.5);
        // The flush comes before the second start, so the value set after initialize is in storage
        // when the restarted SDK reads it back.
        Apptimize.flush();
        TestSdk.start(new ApptimizeOptions());
        assertEquals(map("a", 1, "d", 1.5), Apptimize.getUserAttributes());
        assertEquals("customer", Apptimize.getCustomerUserId());
    }

    @Test
    public void laterScopesOverrideEarlierOnesAndEveryScopeOutlivesARestart() {
        Environment env = new Environment(TestSdk.context());
        ScopedAttributeStore store = new ScopedAttributeStore(TestSdk.open("a"), env);
        // setAttributes returns true when the scope's contents changed.
        assertTrue(store.setAttributes(AttributeScope.USER, map("n", "user", "u", 2)));
        assertTrue(store.setAttributes(AttributeScope.DEFAULT, map("n", "default", "d", 1)));
        // Returns false because "u" already holds 2 and removing the absent "gone" changes
        // nothing.
        assertFalse(store.setAttributes(AttributeScope.USER, map("u", 2, "gone", null)));
        // USER was set first, yet its "n" wins over DEFAULT's, because the merged view applies
        // scopes in their fixed order rather than in the order of the calls.
        assertEquals(map("n", "user", "d", 1, "u", 2), store.getAllAttributes());

        assertTrue(store.setAttributes(AttributeScope.DEFAULT, map("d", null)));
        assertEquals(map("n", "user", "u", 2), store.getAllAttributes());
        // With USER cleared, DEFAULT's "n" shows through again.
        store.clearScope(AttributeScope.USER);
        assertEquals(map("n", "default"), store.getAllAttributes());

        // A second store over the same handle name sees the DEFAULT values, and nothing of the
        // cleared USER scope.
        ScopedAttributeStore restarted = new ScopedAttributeStore(TestSdk.open("a"), env);
        assertEquals(map("n", "default"), restarted.getDefaultAttributes());
        assertTrue(restarted.getCustomAttributes().isEmpty());
    }
}
