/*
 * Starts the SDK before each test and hands the engine one experiment, "checkout", whose original
 * variant has a 0 percent share and whose "blue" variant has 100, so the device always lands in
 * blue. The tests read variables, run a code block, wait for the experiment-run callback and query
 * test info through the facade. The forced-variant test expects the NullPointerException raised in
 * saveState and then checks the snapshot left behind by the work done before it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The facade's test and variable calls on a started SDK, with metadata handed to the engine as a fetch hands it
 * ({@code Apptimize.metadataFetcher.onSuccess}). The engine evaluates it on the SDK's pool and keeps the snapshot, then stops at
 * RequestEngine.saveState, where the bridge's hidden method names leave no bridge to call.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineFacadeTest {
    /**
     * Variant ids, checked later through getEnrolledVariantId and the forced snapshot's ids.
     */
    private static final long ORIGINAL = 11;
    private static final long BLUE = 12;

    @Before
    public void start() {
        TestSdk.start(new ApptimizeOptions());
        assertNotNull(Apptimize.engine);
    }

    /**
     * Each variant carries a string variable "color" and a code-block value for test "checkout"
     * that names "variation1"; percent is the variant's share of devices.
     */
    private static JSONObject variant(long id, String name, int percent, String color) throws Exception {
        JSONObject values = new JSONObject().put("color", new JSONObject().put("type", "string").put("value", color))
                .put("checkout", new JSONObject().put("type", "codeblock").put("value", "variation1").put("test", "checkout"));
        return new JSONObject().put("id", id).put("name", name).put("percent", percent).put("values", values);
    }

    /**
     * Metadata version 2 with experiment 1; the first variant is flagged original.
     */
    private static JSONObject metadata() throws Exception {
        return new JSONObject().put("version", 2).put("experiments", new JSONArray().put(new JSONObject()
                .put("id", 1).put("name", "checkout").put("variants", new JSONArray()
                        .put(variant(ORIGINAL, "original", 0, "red").put("original", true))
                        .put(variant(BLUE, "blue", 100, "blue")))));
    }

    @Test
    public void fetchedMetadataPicksTheVariantOfVariablesButCodeBlocksRunTheirBaseline() throws Exception {
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "green");
        // Before any metadata arrives, the variable's own default is returned.
        assertEquals("green", Apptimize.getValue(color));
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener may be called off the test thread, so a blocking queue collects its calls
        // for the timed poll below.
        Apptimize.setOnExperimentRunListener((test, variant, first) -> heard.add(test + "/" + variant + "/" + first));
        TestSdk.fetched(metadata());

        // The engine runs the code block's variant, but runTest asks it under NameFormat.format("") = "".
        assertTrue(Apptimize.engine.getExperimentManager().getExperimentStore().getRunningValues()
                .get("checkout") instanceof CodeBlockValue);
        final List<String> ran = new ArrayList<>();
        // runTest returns null here, and the list shows that only baseline ran.
        assertNull(Apptimize.runTest("checkout", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran.add("baseline");
            }

            // This method has no @Override. It exists so the test can show that the engine's
            // chosen variant is not what runs.
            public void variation1() {
                ran.add("variation1");
            }
        }));
        assertEquals(Collections.singletonList("baseline"), ran);

        assertEquals("blue", Apptimize.getValue(color));
        // Same variable name, but declared as an integer. The running value is a string, so the
        // integer default 5 comes back.
        assertEquals(Integer.valueOf(5), Apptimize.getValue(ApptimizeVar.createInteger("color", 5)));
        // Waits up to 20 seconds for the callback. The trailing true is the listener's third
        // argument on this first run.
        assertEquals("checkout/blue/true", heard.poll(20, TimeUnit.SECONDS));
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("checkout");
        assertEquals("blue", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(BLUE), info.getEnrolledVariantId());
        assertTrue(info.userHasParticipated());
    }

    @Test
    public void forcedVariantReachesTheSnapshotThenStopsAtSaveState() throws Exception {
        TestSdk.fetched(metadata());
        try {
            // Forcing the original variant reaches the engine's state update and throws from
            // saveState, as the catch checks.
            Apptimize.forceVariant(ORIGINAL);
            fail("the bridge's methods are hidden");
        } catch (NullPointerException e) {
            assertEquals("saveState", e.getStackTrace()[0].getMethodName());
        }
        SyncSnapshot snapshot = Apptimize.engine.getExperimentManager().getExperimentStore();
        // Only the forced original id is left, even though blue holds 100 percent.
        assertEquals(Collections.singleton(ORIGINAL), snapshot.getIds());
        // The forced original variant gives its own value, "red".
        assertEquals("red", Apptimize.getValue(ApptimizeVar.createString("color", "green")));
    }

    @Test
    public void sameVersionFetchedAgainWithoutAnETagIsKept() throws Exception {
        TestSdk.fetched(metadata());
        // The same metadata arrives a second time through the fetcher's success path; the stored
        // evaluation stays in effect and still gives blue.
        Apptimize.metadataFetcher.onSuccess(metadata(), TestSdk.connection());
        assertEquals("blue", Apptimize.getValue(ApptimizeVar.createString("color", "green")));
    }
}
