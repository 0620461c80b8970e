package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The facade's test and variable calls on a started SDK. Metadata can't reach a started engine: the stored state is
 * evaluated at start, but the bridge's hidden method names then stop setup (see the report), so only the no-metadata
 * paths are reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineFacadeTest {
    @Before
    public void start() {
        TestSdk.start(new ApptimizeOptions());
        assertNotNull(Apptimize.engine);
    }

    @Test
    public void codeBlockTestRunsItsBaseline() {
        final List<String> ran = new ArrayList<>();
        assertNull(Apptimize.runTest("checkout", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran.add("baseline");
            }

            public void variation1() {
                ran.add("variation1");
            }
        }));
        assertEquals(Collections.singletonList("baseline"), ran);
    }

    @Test
    public void variableGivesItsDefault() {
        assertEquals("red", Apptimize.getValue(ApptimizeVar.createString("color", "red")));
    }
}
