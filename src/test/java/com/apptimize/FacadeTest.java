package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
            Apptimize.setup(TestSdk.context(), "key", new ApptimizeOptions());
            fail("setup is expected to stop where the hidden system service name leaves no ActivityManager");
        } catch (NullPointerException e) {
            assertEquals("getCurrentProcessName", e.getStackTrace()[0].getMethodName());
        }
        assertNull(Apptimize.engine);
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
        Apptimize.started = true;
        Apptimize.setup(TestSdk.context(), "key", new ApptimizeOptions());
        assertNull(Apptimize.engine);
    }

    @Test
    public void startedSdkNamesTheDevice() {
        TestSdk.start(new ApptimizeOptions());
        String deviceId = SettingsStore.getInstance().getString(TestSdk.context(), SettingsStore.DEVICE_ID, null);
        assertEquals(deviceId, Apptimize.getDeviceId());
        assertTrue(deviceId.length() > 6);
    }
}
