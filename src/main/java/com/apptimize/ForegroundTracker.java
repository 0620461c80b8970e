/*
 * Turns per-activity start and stop calls into app-wide foreground and background events for its
 * listeners. Started activities sit in a weak set. The state moves from STOPPED to STARTED on the
 * first start, from STARTED to STOPPING on the last stop, when the timer is postponed, and from
 * STOPPING to STOPPED in dispatchBackground, which alone sends background. State changes hold this
 * object's lock; listeners are called outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
Monitors the state of the application and notifies the ActivityListeners
when the app goes to the foreground or background.
 */
public class ForegroundTracker implements ForegroundNotifier {

    private static final String TAG = ForegroundTracker.class.getSimpleName();

    /**
     * Copy-on-write, so dispatch can iterate a snapshot without the lock while listeners are
     * added; each listener is wrapped in the activity filter.
     */
    private List<FilteredForegroundListener> listeners = new CopyOnWriteArrayList<FilteredForegroundListener>();

    /**
     * Weak keys let a collected activity that never stopped drop out instead of being held here.
     */
    private Set<Activity> activeActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private ResettableTimer backgroundTimer;

    private ForegroundState state;

    private final ActivityFilter filter;

    /**
     * Warning texts logged by scheduleBackground (index 0) and by a start while the state is
     * STARTED (index 1).
     */
    private static final String[] strings;

    public ForegroundTracker(ActivityEventSource hooks,
                                     Environment environment,
                                     ActivityFilter filter) {

        this.backgroundTimer = environment.getTimerFactory().createTimer(new PendingBackgroundTask(this));

        this.state = ForegroundState.STOPPED;

        this.filter = filter;

        // With no event source the state changes only if the track methods are called from
        // elsewhere.
        if(hooks != null) hooks.addActivityListener(new LifecycleListener(this));
    }

    @Override
    public void addListener(ForegroundListener listener) {
        listeners.add(new FilteredForegroundListener(this.filter, listener));
    }

    @Override
    public synchronized boolean isActive() {
        // STOPPING still counts as active, since the app may return before dispatchBackground
        // runs.
        return this.state != ForegroundState.STOPPED;
    }

    final void dispatchBackground() {
        boolean sendBackground = false;

        label0: {
            synchronized (this) {
                // If an activity started in the meantime, the state is STARTED and no background
                // event is sent.
                if (this.state != ForegroundState.STOPPING)
                    break label0;
                this.state = ForegroundState.STOPPED;
                sendBackground = true;
            }

            if (sendBackground) {
                Iterator listenerIterator = listeners.iterator();

                do {
                    if (!listenerIterator.hasNext())
                        break;
                    ForegroundListener listener = (ForegroundListener) listenerIterator.next();
                    listener.onAppBackground();

                } while (true);
            }

        }
    }

    private synchronized void scheduleBackground() {

        // Only STARTED moves to STOPPING; a last stop in any other state only logs a warning.
        if (state != ForegroundState.STOPPING && state != ForegroundState.STOPPED) {
            state = ForegroundState.STOPPING;
            // Example: activity A stops, so the state is STOPPING; B starts before the delay
            // passes and the state returns to STARTED with no foreground event; dispatchBackground
            // then finds STARTED and sends nothing.
            backgroundTimer.postpone(600L);
            return;
        }
        Logger.warn(TAG,strings[0]);
    }

    private void dispatchActivityStarted(Activity activity) {
        boolean sendStart = false;

        label0: {
            synchronized (this) {
                // From STOPPING the break skips sendStart, since the listeners never heard of a
                // background. From STOPPED, case 3 falls through and foreground is sent.
                switch (ForegroundStateSwitchMap.ordinalIndexes[this.state.ordinal()]) {
                    default:
                        break label0;
                    case 1:

                        Logger.warn(TAG, strings[1]);
                        break label0;

                    case 2:

                        state = ForegroundState.STARTED;
                        break label0;

                    case 3:
                        state = ForegroundState.STARTED;

                }
                sendStart = true;
            }

            if (sendStart) {
                Iterator listenerIterator = listeners.iterator();

                do {
                    if (!listenerIterator.hasNext())
                        break;
                    ForegroundListener listener = (ForegroundListener) listenerIterator.next();
                    listener.onAppForeground(activity);

                } while (true);
                return;
            }
        }
    }


    final void trackActivityStart(Activity activity) {
        boolean shouldDispatchStart;

        synchronized (this) {
            // Only a start into an empty set can bring the app forward; other starts just join the
            // set.
            shouldDispatchStart = this.activeActivities.isEmpty();
            this.activeActivities.add(activity);
        }

        if (shouldDispatchStart) {
            this.dispatchActivityStarted(activity);
        }
    }


    final void trackActivityStop(Activity activity) {
        boolean shouldScheduleBackground;

        synchronized (this) {
            // A stop for an activity that is not in the set is ignored.
            if (!this.activeActivities.contains(activity)) {
                return;
            }

            this.activeActivities.remove(activity);
            shouldScheduleBackground = this.activeActivities.isEmpty();
        }

        if (shouldScheduleBackground) {
            this.scheduleBackground();
        }

    }

    // Decodes the obfuscated string table.
    static {
        String[] aunscramble = new String[2];
        String[] scrambled = {"", ""};
        for (int index = 0; index < scrambled.length; index++) {
            char[] arr = scrambled[index].toCharArray();
            for (int i = 0; i < arr.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 70;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 41;
                        break;
                    default:
                        key = 73;
                        break;
                }
                arr[i] = (char) (arr[i] ^ key);
            }
            aunscramble[index] = new String(arr).intern();
        }
        strings = aunscramble;
    }
}
