/*
 * Checks that a started SDK with no metadata reports empty test info and variants, then drives
 * StateHolder and EnrollmentStore directly. Opening a handle by the same name again plays the part
 * of a new launch, so anything read through a fresh holder or store must have been written to
 * storage.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test info and variants of a started SDK without metadata, and what the engine's stores keep across launches.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStoreTest {
    @Test
    public void withoutMetadataTestInfoAndVariantsAreEmpty() {
        TestSdk.start(new ApptimizeOptions());
        assertEquals(Collections.emptyMap(), Apptimize.getTestInfo());
        assertEquals(Collections.emptyMap(), Apptimize.getVariants());
    }

    @Test
    public void immediateHolderStoresEachChangeDeferredOneOnlyWhenPersisted() throws Exception {
        Environment env = new Environment(TestSdk.context());
        // A state with config version 4 and id 7 in its test ids, stored under two different
        // handle names.
        ExperimentState state = new ExperimentState("app", "v", "t", "p",
                ConfigRecord.parse(new JSONObject("{\"version\": 4}"), env), Collections.singleton(7L));
        // false writes each setState at once; true holds the state in memory until persist is
        // called.
        StateHolder immediate = new StateHolder(TestSdk.open("live"), env, false);
        StateHolder deferred = new StateHolder(TestSdk.open("cached"), env, true);
        immediate.setState(state);
        deferred.setState(state);

        // Read through a new holder, so these values come from storage.
        ExperimentState stored = new StateHolder(TestSdk.open("live"), env, true).getState();
        assertEquals(Collections.singleton(7L), stored.getTestIds());
        assertEquals(4, stored.getConfig().getVersion());
        // The timestamp survives the round trip unchanged.
        assertEquals(state.getTimestamp(), stored.getTimestamp());
        // The deferred holder has written nothing yet.
        assertNull(new StateHolder(TestSdk.open("cached"), env, true).getState());
        deferred.persist();
        assertEquals("t", new StateHolder(TestSdk.open("cached"), env, true).getState().getTrackingKey());
    }

    @Test
    public void participationIsFirstOnceAndKeptAcrossLaunches() {
        Environment env = new Environment(TestSdk.context());
        EnrollmentStore store = new EnrollmentStore(TestSdk.open("codes"), env);
        assertFalse(store.hasParticipated(7));
        // markEnrolled returns true only the first time for an id.
        assertTrue(store.markEnrolled(7));
        assertFalse(store.markEnrolled(7));
        assertTrue(store.hasParticipated(7));

        EnrollmentStore relaunched = new EnrollmentStore(TestSdk.open("codes"), env);
        // Participation survives reopening, and a new id 8 is still first.
        assertTrue(relaunched.hasParticipated(7));
        assertFalse(relaunched.markEnrolled(7));
        assertTrue(relaunched.markEnrolled(8));
    }
}
