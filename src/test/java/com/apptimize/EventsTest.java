/*
 * Tracks events through a started SDK and reads them back with TestSdk.tracked, then works with
 * the events database directly: events are written with saveEvents, the handle is stopped, and
 * reopening it shows what a later run would read. The tests check that BaseEvent.fromJson and
 * toJson round-trip each builder's event, and that EventRecorder.getEvents drops expired and
 * unreadable rows from both its result and the database.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tracked events through the facade, and how events are kept in and read back from the events database. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void trackByName() throws JSONException {
        TestSdk.start(new ApptimizeOptions());
        Apptimize.track("signup");
        JSONObject event = TestSdk.tracked("signup");
        // A name-only track is a REQUEST event from source "metric" with empty args.
        assertEquals(BaseEvent.REQUEST, event.getInt("type"));
        assertEquals("metric", event.getString("source"));
        assertEquals(0, event.getJSONObject("args").length());
    }

    @Test
    public void trackByNameAndValue() throws JSONException {
        TestSdk.start(new ApptimizeOptions());
        Apptimize.track("purchase", 2.5);
        JSONObject args = TestSdk.tracked("purchase").getJSONObject("args");
        // One argument, the value; its key is a hidden (empty) string.
        assertEquals(1, args.length());
        assertEquals(2.5, args.getDouble(args.keys().next()), 0);
    }

    @Test
    public void eventsKeptAndReadBack() throws JSONException {
        TestSdk.start(new ApptimizeOptions());
        Apptimize.track("kept", 4);
        // The flush comes before the database is opened a second time, so the event is on disk
        // when it is read.
        Apptimize.flush();
        // What the events database holds, as a new run opens it.
        HandleProvider db = TestSdk.open(DbNames.primary);
        JSONObject json = TestSdk.stored(db.getHolder().getSession().getEvents(), "kept");
        // The second handle is stopped once the read is done.
        db.getHolder().stop();
        BaseEvent event = BaseEvent.fromJson(json);
        assertTrue(event instanceof NamedEvent);
        // Rebuilding from the stored JSON and writing it out again gives the same text.
        assertEquals(json.toString(), event.toJson().toString());
    }

    @Test
    public void builderEventsWrittenAndReadBack() throws JSONException {
        Map<String, Object> params = new HashMap<>();
        params.put("screen", "home");
        // One event per builder, kept in order; index 6 is the timed event checked at the end.
        List<BaseEvent> events = Arrays.asList(
                new CounterBuilder(null).setLimit(3).setParams(params).build(),
                new EnrolledTestsBuilder().setIds(new HashSet<>(Arrays.asList(1L, 2L))).setDelay(5).build(),
                new ReportBuilder(null).setIds(Collections.singleton(7L)).setLimit(1).setTimeout(60000).build(),
                new TrackingBuilder().setLabel("tap").setSource(EventPayload.ACTION)
                        .setParams2(Collections.singletonMap("x", (Object) 1)).build(),
                new ScreenBuilder().setWindow(1500).setMinTime(10).setMaxTime(20).build(),
                new EventBuilder().setParams(params).setPeriod(1000).build(),
                TimedEvent.create().setStartTime(100).setEndTime(350).build());
        HandleProvider db = TestSdk.open("events-test.db");
        // Write, stop and reopen, so the read below comes from storage.
        db.getHolder().getSession().saveEvents(events);
        db.getHolder().stop();
        db = TestSdk.open("events-test.db");
        List<JSONObject> read = db.getHolder().getSession().getEvents();
        db.getHolder().stop();
        assertEquals(events.size(), read.size());
        for (int i = 0; i < events.size(); i++) {
            JSONObject json = read.get(i);
            // The stored row equals what the event itself writes.
            assertEquals(events.get(i).toJson().toString(), json.toString());
            BaseEvent back = BaseEvent.fromJson(json);
            assertEquals(events.get(i).getClass(), back.getClass());
            // The timed event is left out of the re-serialisation comparison for the reason given
            // below.
            if (!(back instanceof TimedEvent)) {
                assertEquals(json.toString(), back.toJson().toString());
            }
        }
        // The timed event's times are written under hidden (empty) keys, so only the last, the elapsed time, stays.
        assertEquals(250, read.get(6).getLong(""));
    }

    @Test
    public void recorderDropsExpiredAndUnknownEvents() throws JSONException {
        HandleProvider db = TestSdk.open("recorder-test.db");
        // A recorder with only the database; getEvents below needs nothing else.
        EventRecorder recorder = new EventRecorder(db, null, null, null, null, null, null);
        JSONObject old = new EventBuilder().setTimeout(1000).build().toJson();
        // The timeout is 1000 ms and the time is moved 2000 ms back, so this event has already
        // expired.
        old.put("time", System.currentTimeMillis() - 2000);
        // Type 99 is one fromJson cannot read, as the assertion below it shows.
        BaseEvent unknown = new PlainEvent(new EventBuilder()) {
            @Override
            protected int getEventType() {
                return 99;
            }
        };
        BaseEvent fresh = new EventBuilder().setTimeout(60000).build();
        // The old event goes in through fromJson so that its back-dated time is kept.
        db.getHolder().getSession().saveEvents(Arrays.asList(BaseEvent.fromJson(old), unknown, fresh));
        assertNull(BaseEvent.fromJson(unknown.toJson()));
        List<JSONObject> events = recorder.getEvents();
        assertEquals(1, events.size());
        // Only the fresh event is returned, matched by its id.
        assertEquals(fresh.getId(), BaseEvent.idOf(events.get(0)));
        // The dropped ones are gone from the database too.
        assertEquals(1, db.getHolder().getSession().size());
    }
}
