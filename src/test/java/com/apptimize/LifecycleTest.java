/*
 * Drives the two app-level trackers with activity start, stop and destroy events dispatched
 * through the listener registry, and records their callbacks as short strings in a blocking queue.
 * Recorder implements both listener interfaces, so one instance can listen to either tracker.
 * next() blocks for each expected event, and an empty queue after waitPastDelay shows that a
 * background timer came due without a move. Every test begins from TestSdk.reset().
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Foreground and background moves of both trackers from the activity events that the registry dispatches, and the
 * view tracker that follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Events can be added from timer threads, so a blocking queue hands them to the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // built once the SDK is set up: Robolectric lists a built activity with no process name, which setup reads
    private Activity a;
    private Activity b;

    /** Records the moves of either tracker; activities are named a and b. */
    private class Recorder implements ActivityCallback, ForegroundListener {
        private String name(Activity activity) {
            // Matched by identity. Any other activity shows as "?", which fails the string
            // comparison.
            return activity == a ? "a" : activity == b ? "b" : "?";
        }

        @Override
        public void onFirstForeground(Activity activity) {
            events.add("first " + name(activity));
        }

        @Override
        public void onReturnToForeground(Activity activity) {
            events.add("return " + name(activity));
        }

        @Override
        public void onBackground() {
            events.add("background");
        }

        @Override
        public void onAppForeground(Activity activity) {
            events.add("started " + name(activity));
        }

        @Override
        public void onAppBackground() {
            events.add("stopped");
        }
    }

    @Before
    public void setUp() {
        TestSdk.reset();
    }

    private void buildActivities() {
        // The activities are only built. The tests dispatch start, stop and destroy to the
        // trackers by hand.
        a = Robolectric.buildActivity(Activity.class).setup().get();
        b = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String next() throws InterruptedException {
        // After five seconds a missing event fails with "no event" instead of hanging the test.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    /** Waits past the background delay of a timer armed before this call. */
    private void waitPastDelay() throws Exception {
        // The wait only means something if 700 ms is longer than the trackers' background delay.
        AsyncExecutors.scheduledExecutor.schedule(() -> null, 700, TimeUnit.MILLISECONDS).get();
    }

    /** The view tracker follows the app's moves through Apptimize.foregroundTracker, the tracker it is handed at setup. */
    @Test
    public void viewTrackerAttachesOnTheWayToTheFrontAndDetachesInTheBackground() throws Exception {
        TestSdk.start(new ApptimizeOptions());
        buildActivities();
        // Only a recorder is added here. The view tracker was wired to this tracker during start.
        Apptimize.foregroundTracker.addListener(new Recorder());
        ActivityHooks screen = Apptimize.viewTracker.manager;

        Apptimize.foregroundTracker.trackActivityStart(a);
        assertEquals("started a", next());
        // While the app is in front, the view tracker's activity queue holds the started activity,
        // and once the app is stopped it holds none.
        assertSame(a, screen.queue.getActivity());

        Apptimize.foregroundTracker.trackActivityStop(a);
        assertEquals("stopped", next());
        assertNull(screen.queue.getActivity());
    }

    @Test
    public void trackerMovesOnlyOnTheFirstStartAndAfterTheDelay() throws Exception {
        Apptimize.prepare(TestSdk.context());
        buildActivities();
        ListenerRegistry hooks = Apptimize.hooks;
        Apptimize.lifecycleTracker.addCallback(new Recorder());

        // Two starts and one stop yield just "first a": only the first start is a move, and
        // stopping a while b is still started is not.
        hooks.dispatchActivityStarted(a);
        hooks.dispatchActivityStarted(b);
        hooks.dispatchActivityStopped(a);
        assertEquals("first a", next());

        // the last stop, then a restart within the delay: the app stays in the foreground
        hooks.dispatchActivityStopped(b);
        // The restart comes before the delay runs out, so the pending background move never fires.
        hooks.dispatchActivityStarted(a);
        waitPastDelay();
        assertTrue(events.isEmpty());

        // destroyed counts as stopped; past the delay the app is in the background
        hooks.dispatchActivityDestroyed(a);
        assertEquals("background", next());
        ShadowLog.clear();
        // A call by hand in this state logs a warning under the tag ActivityLifecycleTracker, and
        // only the first log after the clear is checked.
        Apptimize.lifecycleTracker.scheduleBackground(false);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ActivityLifecycleTracker").get(0).type);

        hooks.dispatchActivityStarted(b);
        assertEquals("return b", next());
        // a listener that comes later learns the last move
        Apptimize.lifecycleTracker.addCallback(new Recorder());
        // The new recorder is told the last move, "return b", as soon as it is added.
        assertEquals("return b", next());

        // once disabled, listeners learn of no more moves
        Apptimize.filter.block();
        hooks.dispatchActivityStopped(b);
        waitPastDelay();
        assertTrue(events.isEmpty());
    }

    @Test
    public void tracker2MovesOnlyOnTheFirstStartAndAfterTheDelay() throws Exception {
        Apptimize.prepare(TestSdk.context());
        buildActivities();
        ListenerRegistry hooks = Apptimize.hooks;
        Apptimize.foregroundTracker.addListener(new Recorder());
        // Inactive before any activity has started.
        assertFalse(Apptimize.foregroundTracker.isActive());

        hooks.dispatchActivityStarted(a);
        hooks.dispatchActivityStarted(b);
        hooks.dispatchActivityStopped(a);
        // As with the other tracker, only the first of two starts is reported, here as "started
        // a".
        assertEquals("started a", next());
        assertTrue(Apptimize.foregroundTracker.isActive());

        hooks.dispatchActivityStopped(b);
        hooks.dispatchActivityStarted(a);
        waitPastDelay();
        assertTrue(events.isEmpty());

        hooks.dispatchActivityDestroyed(a);
        assertEquals("stopped", next());
        assertFalse(Apptimize.foregroundTracker.isActive());
        // The stray stop of the destroyed activity has no effect. b's start brings the app back
        // and its stop sends it back after the delay, which the five-second wait in next() covers.
        hooks.dispatchActivityStopped(a);
        hooks.dispatchActivityStarted(b);
        assertEquals("started b", next());
        hooks.dispatchActivityStopped(b);
        assertEquals("stopped", next());
    }
}
