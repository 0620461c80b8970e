package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the facade in ApptimizeBridge: the SDK properties and running a code-block test. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    // Every property key the code reads is a hidden string, which decodes to "".
    private static Properties properties(String value) {
        Properties properties = new Properties();
        properties.setProperty("", value);
        return properties;
    }

    @Test
    public void propertiesAreValidatedAndIntervalsFloored() {
        Properties unknown = properties(" 5000 \n");
        unknown.setProperty("unknownKey", "1");
        try {
            ApptimizeBridge.validateProperties(unknown);
            fail("an unknown key must be refused");
        } catch (ConfigException expected) {
            // refused
        }

        Properties known = properties(" 5000 \n");
        ApptimizeBridge.validateProperties(known);
        assertEquals("5000", known.getProperty(""));
        assertEquals(Long.valueOf(5000), ApptimizeBridge.getPollIntervalMs(known));
        assertEquals(Long.valueOf(3000), ApptimizeBridge.getPollIntervalMs(properties("1000")));
        assertEquals(Long.valueOf(3000), ApptimizeBridge.getFlushIntervalMs(properties("10")));
        assertNull(ApptimizeBridge.getPollIntervalMs(new Properties()));
        try {
            ApptimizeBridge.getFlushIntervalMs(properties("soon"));
            fail("a non-number interval must be refused");
        } catch (ConfigException expected) {
            // refused
        }
    }

    public static class CheckoutTest extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();
        static final IllegalStateException FAILURE = new IllegalStateException("variant failed");

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void variantChecked() throws Exception {
            ran.add("variantChecked");
        }

        public void variantFails() {
            throw FAILURE;
        }
    }

    private static RuntimeException run(CheckoutTest test, String method) {
        CodeBlockValue variable = method == null ? null
                : new CodeBlockValue(method, "Checkout", false, null, null);
        return ApptimizeBridge.invokeTest(test, variable, "Checkout", null);
    }

    @Test
    public void invokeTestRunsTheVariantOrFallsBackToBaseline() {
        CheckoutTest test = new CheckoutTest();
        assertNull(run(test, "variantA"));
        assertNull(run(test, "variantMissing"));
        assertNull(run(test, "variantChecked"));
        assertSame(CheckoutTest.FAILURE, run(test, "variantFails"));
        assertNull(run(test, null));
        assertEquals(List.of("variantA", "baseline", "baseline", "baseline"), test.ran);
    }
}
