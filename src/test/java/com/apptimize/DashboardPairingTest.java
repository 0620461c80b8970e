package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Developer mode: the SDK that setup builds pairs with the dashboard (the stand-in in stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class DashboardPairingTest {
    private Process stub;
    private final List<String> printed = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        if (Apptimize.engine != null && Apptimize.engine.getSession() != null) {
            Apptimize.engine.getSession().stop();
        }
        if (stub != null) {
            stub.destroy();
        }
        DebugFlags.endpointOverride = null;
    }

    private String await(String prefix) throws InterruptedException {
        return await(prefix, "");
    }

    /** @return the rest of the first line the stand-in printed that starts with the prefix and holds the part */
    private String await(String prefix, String part) throws InterruptedException {
        return TestSdk.poll(() -> printed.stream().filter(line -> line.startsWith(prefix) && line.contains(part))
                .map(line -> line.substring(prefix.length())).findFirst().orElse(null));
    }

    /** Starts the stand-in, which sends the commands to each device that connects, and points the SDK at it. */
    private void startStub(String... commands) throws Exception {
        stub = TestSdk.startStub("DashboardServer", String.join("\n", commands));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (Exception ignored) {
                // the stand-in was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        DebugFlags.endpointOverride = await("listening on ");
        assertNotNull(DebugFlags.endpointOverride);
    }

    /** Starts the stand-in and the SDK, shows an activity and returns the first message the device sent. */
    private JSONObject pair(String... commands) throws Exception {
        startStub(commands);
        TestSdk.start(new ApptimizeOptions());
        // The link waits for the app to show an activity. The activity hooks have hidden method names (and the
        // stand-in hook library intercepts nothing), so the start is delivered as the start hook delivers it.
        Apptimize.hooks.dispatchActivityStarted(Robolectric.buildActivity(Activity.class).setup().get());
        assertNotNull(await("device connected"));
        return new JSONObject(await("device> "));
    }

    @Test
    public void pairsWithTheDashboard() throws Exception {
        JSONObject hello = pair("{\"command\":\"reset\"}");
        assertEquals("hello", hello.getString("type"));
        assertEquals("test-app-key", hello.getString("appKey"));
        assertTrue(Apptimize.engine.getSession().isConnected());
        // Every command name is a hidden string, so the command takes EventHub's first branch, whose
        // ExperimentEngine.flushEvents stops in RequestEngine (its method bridge has hidden method names).
        assertNotNull(TestSdk.poll(() -> ShadowLog.getLogsForTag("DashboardConnection").stream().filter(item ->
                item.msg.contains("{\"command\":\"reset\"}") && item.msg.contains("EventHub.handleCommand"))
                .findFirst().orElse(null)));
    }

    /** A tracked event goes to the dashboard as it happens; every key of the message is a hidden string (""). */
    @Test
    public void sendsTrackedEventsToTheDashboard() throws Exception {
        pair();
        Apptimize.trackEvent("level_done", Collections.<String, Object>singletonMap("level", 3));
        assertEquals("{\"\":{\"\":{\"level\":3}}}", await("device> ", "\"level\""));
    }

    private int connections() {
        return (int) printed.stream().filter(line -> line.startsWith("device connected")).count();
    }

    private int connections(long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        return connections();
    }

    private void awaitConnections(int count, EventHub hub) throws InterruptedException {
        assertNotNull("no connection " + count, TestSdk.poll(() -> connections() == count && hub.isConnected() ? hub : null));
    }

    /** The link runs only while the app is in the foreground, the hub not disabled and not stopped. */
    @Test
    public void linkFollowsTheHubState() throws Exception {
        startStub();
        TestSdk.start(new ApptimizeOptions());
        EventHub hub = Apptimize.engine.getSession();
        // No activity shown yet: setup's refresh opens no link. (The hub's foreground flag means "not shown":
        // setForeground(false) is the app coming to the front, as DashboardForegroundCallback passes it.)
        assertEquals(0, connections(500));
        hub.setDisabled(true);
        hub.setForeground(false);
        assertEquals(0, connections(500));
        hub.setDisabled(false);
        awaitConnections(1, hub);
        hub.setForeground(true);
        assertFalse(hub.isConnected());
        hub.setForeground(false);
        awaitConnections(2, hub);
        hub.setDisabled(true);
        assertFalse(hub.isConnected());
        hub.setDisabled(false);
        awaitConnections(3, hub);

        hub.stop();
        assertFalse(hub.isConnected());
        hub.setForeground(true);
        hub.setForeground(false);
        hub.setDisabled(true);
        hub.setDisabled(false);
        hub.requestRefresh();
        assertEquals(3, connections(500));
    }
}
