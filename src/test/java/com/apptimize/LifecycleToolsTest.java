/*
 * Tests three helpers in isolation: ResettableTimer on a private single-thread scheduled executor,
 * ActivityHooks' callback queue on the Robolectric main looper, and CallerChecker's warning for a
 * setter called again further down the stack. The timer task counts runs and releases a latch that
 * is replaced before each wait. runsAfter reads the count from a task on the same single thread,
 * so it returns only after every timer run due earlier. tearDown shuts the executor down so no
 * pending run outlives the test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The background timer, the activity queue and the caller check. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleToolsTest {
    /**
     * A single thread runs tasks in due order, which runsAfter depends on.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger runs = new AtomicInteger();
    /**
     * Not final: a latch counts down once, so a fresh one replaces it before each wait.
     */
    private CountDownLatch ran = new CountDownLatch(1);
    private final ResettableTimer timer = new ResettableTimer(executor, () -> {
        runs.incrementAndGet();
        ran.countDown();
    });

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /** Runs count after every schedule of the timer due within the given time has fired. */
    private int runsAfter(long millis) throws Exception {
        return executor.schedule(runs::get, millis, TimeUnit.MILLISECONDS).get();
    }

    @Test
    public void timerKeepsTheEarlierScheduleAndTheLaterPostponement() throws Exception {
        // schedule moves a pending run earlier, never later
        timer.schedule(60_000);
        // 60 s and then 20 ms gives a run at 20 ms. Below, 20 ms and then 60 s still gives a run
        // at 20 ms.
        timer.schedule(20);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        ran = new CountDownLatch(1);
        timer.schedule(20);
        timer.schedule(60_000);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // postpone moves a pending run later, never earlier; a spent timer runs again
        timer.postpone(200);
        // The run moves to 600 ms. At 300 ms the count is still 2, and the next read, at about 700
        // ms, sees 3. The reverse order below keeps 600 ms too.
        timer.postpone(600);
        assertEquals(2, runsAfter(300));
        assertEquals(3, runsAfter(400));
        timer.postpone(600);
        timer.postpone(200);
        assertEquals(3, runsAfter(300));
        assertEquals(4, runsAfter(400));

        // cancel drops the pending run and every later one
        timer.postpone(200);
        // After cancel, neither scheduleNow nor postpone starts a run, so the count stays at 4.
        timer.cancel();
        timer.scheduleNow();
        timer.postpone(20);
        assertEquals(4, runsAfter(300));
    }

    @Test
    public void queueHandsCallbacksOnlyToTheAttachedActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        Activity b = Robolectric.buildActivity(Activity.class).get();
        List<Activity> got = new ArrayList<>();
        // Callbacks are posted to the main looper, so each check comes after idleMainLooper.
        ActivityHooks hooks = new ActivityHooks();

        hooks.attachActivity(a);
        hooks.enqueue(got::add);
        // The callback queued while a was attached goes to b, the activity attached when the
        // looper runs it.
        hooks.attachActivity(b);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(b), got);

        // detaching another activity leaves the attached one; with none attached the callback waits
        hooks.detachActivity(a);
        hooks.enqueue(got::add);
        ShadowLooper.idleMainLooper();
        hooks.detachActivity(b);
        // Queued with no activity attached, it is held and goes to a once a attaches.
        hooks.enqueue(got::add);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(b, b), got);
        hooks.attachActivity(a);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(b, b, a), got);
    }

    private Property<?, ?, ?> property;

    /**
     * Recurses so that depth frames of set are on the stack when checkCall runs: one frame for
     * set(1), three for set(3).
     */
    void set(int depth) {
        if (depth > 1) {
            set(depth - 1);
        } else {
            CallerChecker.checkCall(property, property.getMethods().get(0));
        }
    }

    @Test
    public void callerCheckWarnsWhenTheSetterIsReentered() throws Exception {
        Method setter = getClass().getDeclaredMethod("set", int.class);
        // A property named level whose accessor is this class's set method, so frames of set on
        // the stack count as calls of the setter.
        property = Property.create("level", null, null, new PropertyAccessor<Object, Object>() {
            public Class<Object> getTargetType() {
                return Object.class;
            }

            public Method getAccessor() {
                return setter;
            }

            public void setValue(Object target, Object value) {
            }

            public Object getValue(Object target) {
                return null;
            }
        });
        CallerChecker.checkCall(property, setter);
        set(1);
        // One frame of the setter logs nothing, while three nested frames log a warning that
        // begins with the property name.
        assertTrue(ShadowLog.getLogsForTag("CallerChecker").isEmpty());
        set(3);
        assertTrue(ShadowLog.getLogsForTag("CallerChecker").get(0).msg.startsWith("level"));
    }
}
