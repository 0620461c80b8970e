/*
 * Reports the on-screen view tree to a connected dashboard session. refresh restarts a timer; when
 * it fires, an adapter for this tracker is queued with ActivityHooks, and the report is built by
 * handleActivity, which sends a "views" message carrying the dashboard's state. update and resume
 * switch reporting on, while clear switches it off and drops the preview. The previewed tests come
 * from applyChanges and are read through getPreview; requestImage sends image requests over the
 * same session.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's side of view tracking: sends it the view tree of the activity on screen (shortly after things
 * change, while it follows), asks it for preview images, and keeps the tests it previews.
 */
class ActivityTracker {
    /**
     * The delay passed to the timer on each refresh, so a report waits until this long after the
     * latest change.
     */
    static final long REPORT_DELAY_MS = 300;

    final ActivityViewTracker tracker;
    private final EventHub session;
    private final ActivityHooks hooks;
    private final ResettableTimer reportTimer;
    private volatile String state;
    /**
     * Starts true, so nothing is reported until update or resume runs; these fields are volatile
     * so a write from one thread is seen by the thread that reports.
     */
    private volatile boolean paused = true;
    private volatile List<ActiveTest> preview;

    ActivityTracker(ActivityViewTracker tracker, EventHub session, TimerFactory timers, ActivityHooks hooks) {
        this.tracker = tracker;
        this.session = session;
        this.hooks = hooks;
        this.reportTimer = timers.createTimer(new Runnable() {
            @Override
            public void run() {
                // The timer does not report directly; it hands the work to ActivityHooks, which
                // runs it with the attached activity.
                hooks.enqueue(new ActivityCallbackAdapter(ActivityTracker.this));
            }
        });
    }

    /** The dashboard's state, sent back with each view tree. */
    void setState(String state) {
        this.state = state;
    }

    /** The dashboard follows the views with this state. */
    void update(JSONObject command) {
        // optString falls back to the current state, so a command without "state" keeps the one
        // set before.
        setState(command.optString("state", state));
        resume();
    }

    /** The dashboard stopped following: its preview is dropped. */
    void clear() {
        paused = true;
        state = null;
        preview = null;
        tracker.refresh();
    }

    void resume() {
        paused = false;
        refresh();
    }

    /** Something changed on screen: the view tree goes out once things settle. */
    void refresh() {
        // With no session, a paused tracker or a lost connection nothing is scheduled, and nothing
        // is kept to send later.
        if (session != null && !paused && session.isConnected()) {
            reportTimer.postpone(REPORT_DELAY_MS);
        }
    }

    /** Sends the activity's view tree. */
    void handleActivity(Activity activity) {
        if (session == null) {
            return;
        }
        try {
            JSONObject report = new JSONObject();
            report.put("type", "views");
            // A null state is written as JSON null, so the "state" key is always present in the
            // message.
            report.put("state", state == null ? JSONObject.NULL : state);
            report.put("views", tracker.collectViewData(activity));
            session.sendMessage(report);
        } catch (Exception e) {
            // JSON errors of the view tree come unchecked.
            Logger.exception(ActivityViewTracker.logTag, "cannot report the view tree", e);
        }
    }

    /** Asks the dashboard for an image that a previewed test shows. */
    void requestImage(URI uri) {
        if (session == null) {
            Logger.warn(ActivityViewTracker.logTag, "no dashboard to load " + uri);
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("type", "image");
            request.put("uri", uri.toString());
            session.sendMessage(request);
        } catch (JSONException e) {
            Logger.exception(ActivityViewTracker.logTag, "cannot request " + uri, e);
        }
    }

    /** Previews one test that the dashboard is editing. */
    void applyChanges(JSONObject changes) {
        try {
            // One test replaces the whole preview list; JSON that cannot be read is logged and
            // leaves the earlier preview in place.
            setPreview(Collections.singletonList(ActiveTest.fromJson(changes)));
            tracker.refresh();
        } catch (JSONException e) {
            Logger.error(ActivityViewTracker.logTag, "cannot read the changes to preview", e);
        }
    }

    void setPreview(List<ActiveTest> tests) {
        preview = tests;
    }

    /** @return the tests the dashboard previews, or null */
    List<ActiveTest> getPreview() {
        return preview;
    }
}
