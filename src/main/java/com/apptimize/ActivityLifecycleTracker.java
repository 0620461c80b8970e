/*
 * Tracks whether the app as a whole is in the foreground by watching activity starts and a
 * background timer, and passes each transition on to registered callbacks. trackStarted adds
 * activities to a weak set, and the start that finds the set empty drives moveToForeground. That
 * method moves the phase among IDLE, FOREGROUNDED, SCHEDULED_BACKGROUND and BACKGROUNDED and tells
 * listeners. scheduleBackground arms the timer, while moveToBackground only completes a background
 * move that is already pending. The latest status and activity are kept so that addCallback can
 * replay them to callbacks registered late. Phase changes happen under this object's monitor, and
 * listener calls happen outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements ActivityCallbackRegistry, ActivityLifecycleListener {
    private static final String tag = ActivityLifecycleTracker.class.getSimpleName();

    /**
     * Filled once at class load. Entries 2 and 3 are warning messages, and entries 0 and 1 are
     * matched against the class and method names of stack frames.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final ActivityFilter filter;

    private final Environment environment;

    // Starts out IDLE
    private Phase phase;

    /**
     * Built by the environment's timer factory around a BackgroundTimerTask that holds this
     * tracker; only scheduleBackground arms it.
     */
    private ResettableTimer backgroundTimer;

    /**
     * A copy-on-write list lets the notify loops iterate a snapshot without holding the lock while
     * addCallback appends from another thread, with no ConcurrentModificationException.
     */
    private List<FilteredActivityCallback> listeners = new CopyOnWriteArrayList<FilteredActivityCallback>();

    // Activities that have been started
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    // Activities that have been paused
    private Set<Activity> pausedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    // Lifecycle State for new listeners that get registered
    private LifecycleStatus lifecycleState = LifecycleStatus.NONE;

    // Current activity for new listeners that get registered
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    /**
     * hooks may be null; the tracker is then built without a LifecycleBridge and only receives
     * events through direct calls to its package methods.
     */
    public ActivityLifecycleTracker(ActivityEventSource hooks, Environment environment, ActivityFilter filter) {
        boolean flipped = RuntimeFlags.flipped;
        this.filter = filter;
        this.environment = environment;
        backgroundTimer = environment.getTimerFactory().createTimer(new BackgroundTimerTask(this));
        phase = Phase.IDLE;

        if (hooks != null) {
            hooks.addActivityListener(new LifecycleBridge(this));
        }
        if (flipped) {
            Logger.toggle = !Logger.toggle;
        }
    }

    /**
     * Replays the last recorded status to one callback. It returns without any call when no
     * activity was recorded or the recorded one has been collected. With the flag off, each status
     * maps to one call: for example, RETURNED_TO_FOREGROUND gives only
     * onReturnToForeground(current), and NONE reaches default and does nothing.
     */
    private void notifyListener(ActivityCallback callback) {
        boolean flipped = RuntimeFlags.flipped;
        Activity current = currentActivity.get();
        if (current == null) return;

        switch (lifecycleState) {
            case FIRST_FOREGROUND:
                callback.onFirstForeground(current);
                if (!flipped) {
                    break;
                }
                // fall through
            case BACKGROUND:
                callback.onBackground();
                if (!flipped) {
                    break;
                }
                // fall through
            case RETURNED_TO_FOREGROUND:
                callback.onReturnToForeground(current);
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * The replay runs before the callback joins the list, so the new callback first learns the
     * current state and then receives live transitions. It is wrapped in a
     * FilteredActivityCallback with the shared filter.
     */
    @Override
    public void addCallback(ActivityCallback callback) {
        notifyListener(callback);

        listeners.add(new FilteredActivityCallback(filter, callback));
    }

    /**
     * Moves to the pending background phase and arms the background timer.
     */
    void scheduleBackground(boolean now) {
        // A second call while a background move is pending or already done only logs a warning, so
        // the timer is not armed again. With now set, the task runs at once through scheduleNow;
        // otherwise postpone is called with 600.
        synchronized (this) {
            if (phase == Phase.SCHEDULED_BACKGROUND || phase == Phase.BACKGROUNDED) {
                Logger.warn(tag, strings[3]);

                return;
            }
            phase = Phase.SCHEDULED_BACKGROUND;
            if (now) {
                backgroundTimer.scheduleNow();
                if (!RuntimeFlags.flipped) {
                    return;
                }
            }
            backgroundTimer.postpone(600L);
        }
    }

    /**
     * The emptiness check and the add share one lock, so only one of two racing first starts sees
     * an empty set. moveToForeground runs after the lock is released because it takes the lock
     * itself and then calls listeners.
     */
    void trackStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            wasEmpty = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        if (wasEmpty) {
            moveToForeground(activity);
        }
    }

    /**
     * Uses the same monitor as the other state changes because the WeakHashMap behind this set is
     * not thread safe.
     */
    synchronized void trackPaused(Activity activity) {
        pausedActivities.add(activity);
    }

    /* package */ final void untrackPaused(Activity activity) {
        synchronized (this) {
            pausedActivities.remove(activity);
        }
    }

    /**
     * Brings the app to the foreground when the first activity is started.
     */
    private void moveToForeground(Activity activity) {
        boolean flipped = RuntimeFlags.flipped;
        boolean shouldNotify = false;
        boolean firstStart = false;

        synchronized (this) {
            // With the flag off, FOREGROUNDED only warns. SCHEDULED_BACKGROUND returns to
            // FOREGROUNDED silently, so a later moveToBackground sees no pending move and does
            // nothing. IDLE counts as a first start, and BACKGROUNDED counts as a return.
            switch (phase) {
                case FOREGROUNDED:
                    Logger.warn(tag, strings[2]);
                    if (!flipped) {
                        break;
                    }
                    // Intentional fall through!
                case SCHEDULED_BACKGROUND:
                    phase = Phase.FOREGROUNDED;
                    if (!flipped) {
                        break;
                    }
                    // Intentional fall through!
                case IDLE:
                    phase = Phase.FOREGROUNDED;
                    shouldNotify = true;
                    firstStart = true;
                    if (!flipped) {
                        break;
                    }
                    // Intentional fall through!
                case BACKGROUNDED:
                    phase = Phase.FOREGROUNDED;
                    shouldNotify = true;
                    break;
                default:
                    break;
            }
        }

        // Notify the listeners
        if (shouldNotify) {
            // Written before the loop so that a callback added meanwhile is replayed the newest
            // state. Note that this happens outside the lock.
            lifecycleState = firstStart ? LifecycleStatus.FIRST_FOREGROUND : LifecycleStatus.RETURNED_TO_FOREGROUND;
            currentActivity = new WeakReference<Activity>(activity);

            // With the flag off, each listener gets exactly one call: onFirstForeground on the
            // first start, and onReturnToForeground otherwise.
            for (ActivityCallback callback : listeners) {
                if (firstStart) {
                    callback.onFirstForeground(activity);
                    if (!flipped) {
                        continue;
                    }
                }
                callback.onReturnToForeground(activity);
                if (flipped) {
                    break;
                }
            }
        }
    }

    /**
     * Only a SCHEDULED_BACKGROUND phase becomes BACKGROUNDED. Any other phase, such as a
     * foreground that resumed after scheduling, is left alone and no callback fires. With the flag
     * on, backgrounded stays false, so nothing is notified.
     */
    final void moveToBackground() {
        boolean flipped = RuntimeFlags.flipped;
        boolean backgrounded = false;

        synchronized (this) {
            // Only a pending background move completes here
            if (phase == Phase.SCHEDULED_BACKGROUND) {
                phase = Phase.BACKGROUNDED;
                backgrounded = !flipped;
            }
        }
        if (backgrounded) {
            // Recorded so that notifyListener hands onBackground to callbacks added while in the
            // background.
            lifecycleState = LifecycleStatus.BACKGROUND;
            for (ActivityCallback callback : listeners) {
                callback.onBackground();
                if (flipped) {
                    break;
                }
            }
        }
    }

    /**
     * Returns true when any frame of the current thread's stack has both the class name strings[0]
     * and the method name strings[1]. With the flag on, only the first frame is examined.
     */
    final boolean isCalledFromWatchedMethod() {
        boolean flipped = RuntimeFlags.flipped;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().equals(strings[0])
                    && element.getMethodName().equals(strings[1])) {
                return true;
            }
            if (flipped) {
                break;
            }
        }
        return false;
    }

    // Reverses the XOR masking applied to the embedded strings
    private static String decode(String encoded) {
        // Index i uses the mask at position i % 5, so indices 0 and 5 share a mask. Applying XOR
        // twice restores a char, and interning returns the shared String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
