/*
 * Serializes UI work onto the main thread. post adds a task to a queue and schedules at most one
 * drain at a time on the main looper; drain runs the queued tasks in order and logs their failures
 * instead of rethrowing them. Work that needs an activity goes through an ActivityQueue: enqueue
 * and attachActivity both attempt delivery, so a callback runs right away if an activity is
 * attached, or when the next one is. The class also keeps at most one layout listener per view
 * that it attached itself.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Runs UI work on the main thread for the activity on screen: posted tasks run in order (and can be run early with
 * {@link #drain()}); work that needs an activity waits until one is attached.
 */
class ActivityHooks {
    static final String TAG = ActivityHooks.class.getSimpleName();
    static boolean flag;

    /** Runs tasks on the main thread. */
    static final Executor executor = new Executor() {
        // The handler is bound to the main looper, so tasks run on the main thread whichever
        // thread calls execute.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable task) {
            handler.post(task);
        }
    };

    /**
     * The null is the marker argument of the queue's package constructor.
     */
    final ActivityQueue queue = new ActivityQueue(this, null);
    private final Queue<Runnable> posted = new ArrayDeque<Runnable>();
    /**
     * True while a drain is scheduled or running and the queue may still hold tasks; read and
     * written only under the posted lock.
     */
    private boolean drainPosted;
    private final Map<View, ViewTreeObserver.OnGlobalLayoutListener> viewListeners =
            new WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener>();

    /** Queues a task for the main thread. */
    void post(Runnable task) {
        boolean postDrain;
        synchronized (posted) {
            posted.add(task);
            // Only the post that finds no drain pending schedules one; e.g. three posts in a row
            // from a background thread schedule a single drain that runs all three in order.
            postDrain = !drainPosted;
            drainPosted = true;
        }
        if (postDrain) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    /** Runs the queued tasks now, on the main thread. */
    void drain() {
        // Throws IllegalStateException off the main thread, so prepare and any other caller of
        // drain must be on the main thread.
        verifyThread();
        Runnable task;
        while ((task = nextPosted()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.exception(TAG, "UI task failed", e);
            }
        }
    }

    private Runnable nextPosted() {
        synchronized (posted) {
            Runnable task = posted.poll();
            // The flag is cleared under the same lock that post checks, so a task added right
            // after the queue empties always gets a fresh drain scheduled.
            if (task == null) drainPosted = false;
            return task;
        }
    }

    /** Views are about to be written: runs the queued work first. */
    void prepare() {
        drain();
    }

    /** A refresh is coming: on the main thread the queued work runs first; elsewhere it stays queued ahead of it. */
    void prepareRefresh() {
        if (AppEnvironment.isMainThread()) drain();
    }

    /** Runs the task on the main thread once an activity is attached. */
    void schedule(final Runnable task) {
        enqueue(new ActivityAvailableCallback() {
            @Override
            public void onActivityAvailable(Activity activity) {
                task.run();
            }
        });
    }

    /** Hands the callback the attached activity, now or once one is attached. */
    void enqueue(ActivityAvailableCallback callback) {
        // The callback is queued before the activity is checked, so it waits in the queue if none
        // is attached and is delivered by the next attachActivity.
        queue.enqueue(callback);
        Activity current = queue.getActivity();
        if (current != null) deliver(current);
    }

    void attachActivity(Activity activity) {
        // The activity is set before delivery so callbacks queued while nothing was attached are
        // handed this activity.
        queue.setActivity(activity);
        deliver(activity);
    }

    void detachActivity(Activity activity) {
        queue.clearActivity(activity);
    }

    private void deliver(Activity activity) {
        new ActivityDeferredTask(this, activity).run();
    }

    /** Warns when the work is for another activity than the attached one. */
    void verifyActivity(Activity activity) {
        // Compares by identity and only logs, so mismatched work is reported, not stopped.
        if (activity != queue.getActivity()) {
            Logger.warn(TAG, "work for an activity that is not the attached one: " + activity);
        }
    }

    void verifyThread() {
        if (!AppEnvironment.isMainThread()) throw new IllegalStateException("UI work off the main thread");
    }

    /** Sets the listener that follows the view's layout, in place of the one attached before. */
    void attach(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        verifyThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        // The map holds views weakly, so this bookkeeping does not keep a discarded view alive.
        ViewTreeObserver.OnGlobalLayoutListener previous = viewListeners.put(view, listener);
        // The earlier listener is removed first, so layout passes on this view never fire two
        // listeners attached through this method.
        if (previous != null) observer.removeOnGlobalLayoutListener(previous);
        observer.addOnGlobalLayoutListener(listener);
    }
}
