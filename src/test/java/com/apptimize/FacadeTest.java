/*
 * Covers the static Apptimize facade outside any single engine part: a setup that stops early,
 * refusal of a second setup, the device id, event and metric recording, and error reports through
 * DiagnosticsReporter. Each test runs after TestSdk.reset. Tests that need a running engine call
 * TestSdk.start, and recorded polls TestSdk.tracked for an event of the given name and returns its
 * args.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The facade's setup and the calls that don't belong to one part of the SDK. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    @Before
    public void reset() {
        TestSdk.reset();
    }

    @Test
    public void setupStopsAtTheProcessCheckAndCallsFallBack() {
        try {
            // Setup throws a NullPointerException from getCurrentProcessName, so the engine stays
            // null.
            Apptimize.setup(TestSdk.context(), "key", new ApptimizeOptions());
            fail("setup is expected to stop where the hidden system service name leaves no ActivityManager");
        } catch (NullPointerException e) {
            assertEquals("getCurrentProcessName", e.getStackTrace()[0].getMethodName());
        }
        assertNull(Apptimize.engine);
        // With no engine, calls fall back: variables give their defaults, runTest runs baseline
        // and returns null, and the info queries return null.
        assertEquals("Hello", Apptimize.getValue(ApptimizeVar.createString("welcome", "Hello")));
        final boolean[] baseline = {false};
        assertNull(Apptimize.runTest("Checkout", new ApptimizeTest() {
            @Override
            public void baseline() {
                baseline[0] = true;
            }
        }));
        assertTrue(baseline[0]);
        assertNull(Apptimize.getTestInfo());
        assertNull(Apptimize.getCustomerUserId());
    }

    @Test
    public void aSecondSetupIsRefused() {
        // With started already true, setup returns without creating an engine.
        Apptimize.started = true;
        Apptimize.setup(TestSdk.context(), "key", new ApptimizeOptions());
        assertNull(Apptimize.engine);
    }

    @Test
    public void startedSdkNamesTheDevice() {
        TestSdk.start(new ApptimizeOptions());
        // The id the facade reports is the one stored in settings under DEVICE_ID.
        String deviceId = SettingsStore.getInstance().getString(TestSdk.context(), SettingsStore.DEVICE_ID, null);
        assertEquals(deviceId, Apptimize.getDeviceId());
        assertTrue(deviceId.length() > 6);
    }

    private static JSONObject recorded(String name) throws InterruptedException {
        return TestSdk.poll(() -> TestSdk.tracked(name)).optJSONObject("args");
    }

    @Test
    public void eventsAndMetricValuesAreRecorded() throws Exception {
        TestSdk.start(new ApptimizeOptions());
        Apptimize.trackEvent("level_done", Collections.<String, Object>singletonMap("level", 3));
        // The metric value is stored under a single key, read back below as the first key.
        Apptimize.addToMetric("coins", 5);
        assertEquals(3, recorded("level_done").getInt("level"));
        JSONObject coins = recorded("coins");
        assertEquals(5, coins.getDouble(coins.keys().next()), 0);
    }

    @Test
    public void aCrashFromAnEarlierRunIsReportedOnceTheEngineExists() throws Exception {
        // A marker file left before start is read as a crash in an earlier run; start reports
        // CRASH_REPORTED and deletes the file.
        File marker = DeviceIdentity.getFile(TestSdk.context());
        assertTrue(marker.createNewFile());
        TestSdk.start(new ApptimizeOptions());
        assertEquals(ErrorCode.CRASH_REPORTED.name(), recorded(DiagnosticsReporter.ERROR_EVENT).getString("code"));
        assertFalse(marker.exists());
    }

    @Test
    public void aProcessErrorIsRecordedWithItsDetails() throws Exception {
        TestSdk.start(new ApptimizeOptions());
        // reportError records the code together with the exception's details.
        new MultiprocessSupport(Apptimize.environment).reportError(ErrorCode.STORE_ACCESS_FAILED, new IOException("locked"));
        JSONObject args = recorded(DiagnosticsReporter.ERROR_EVENT);
        assertEquals(ErrorCode.STORE_ACCESS_FAILED.name(), args.getString("code"));
        // The details' entry: the exception, encrypted; its key and the encryption key are hidden (""), so "" is all.
        assertEquals("", args.getString(""));
    }

    @Test
    public void aReportWhileTheEngineIsLockedReturnsAtOnceAndIsRecordedOnceItIsFree() throws Exception {
        TestSdk.start(new ApptimizeOptions());
        // The report runs on another thread while the test holds the experiment manager's monitor.
        // The 10 second join with the thread finished shows that report returned without waiting
        // for that lock.
        Thread reporting = new Thread(() -> Apptimize.environment.getErrorReporter().report(ErrorCode.TYPE_MISMATCH));
        synchronized (Apptimize.engine.getExperimentManager()) {
            reporting.start();
            reporting.join(10000);
            assertFalse(reporting.isAlive());
        }
        // Once the lock is released, the error event is recorded.
        assertEquals(ErrorCode.TYPE_MISMATCH.name(), recorded(DiagnosticsReporter.ERROR_EVENT).getString("code"));
    }
}
