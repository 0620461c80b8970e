package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

    @Before
    public void setUp() {
        TestSdk.reset();
    }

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

    /** The stand-in's source, found beside the example manifest that the test run is configured with. */
    private File stubSource() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File project = new File(config.getProperty("android_merged_manifest")).getParentFile().getParentFile();
        return new File(project, "stubs/server/DashboardServer.java");
    }

    private String await(String prefix) throws InterruptedException {
        return await(prefix, "");
    }

    /** @return the rest of the first line the stand-in printed that starts with the prefix and holds the part */
    private String await(String prefix, String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : printed) {
                if (line.startsWith(prefix) && line.contains(part)) {
                    return line.substring(prefix.length());
                }
            }
        }
        return null;
    }

    /** Starts the stand-in, which sends the commands to each device that connects, and points the SDK at it. */
    private void startStub(String... commands) throws Exception {
        Path file = Files.createTempFile("dashboard", ".txt");
        file.toFile().deleteOnExit();
        Files.write(file, String.join("\n", commands).getBytes(StandardCharsets.UTF_8));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        stub = new ProcessBuilder(java, stubSource().getPath(), "0", file.toString()).redirectErrorStream(true).start();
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
        assertTrue(awaitLog("EventHub.handleCommand"));
    }

    /** A tracked event goes to the dashboard as it happens; every key of the message is a hidden string (""). */
    @Test
    public void sendsTrackedEventsToTheDashboard() throws Exception {
        pair();
        Apptimize.trackEvent("level_done", Collections.<String, Object>singletonMap("level", 3));
        assertEquals("{\"\":{\"\":{\"level\":3}}}", await("device> ", "\"level\""));
    }

    private static boolean awaitLog(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DashboardConnection")) {
                if (item.msg.contains("{\"command\":\"reset\"}") && item.msg.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int connections(long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        return (int) printed.stream().filter(line -> line.startsWith("device connected")).count();
    }

    private void awaitConnections(int count, EventHub hub) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (connections(0) == count && hub.isConnected()) {
                return;
            }
        }
        fail("no connection " + count);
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
