/*
 * An event is built by its builder, turned into JSON by toJson and restored by fromJson, which
 * picks a builder from the stored type code, feeds it the stored timing fields and params, builds,
 * and then puts back the stored id and time. Subclasses add their own keys through writeFields and
 * readFields, which toJson and fromJson call last. The type codes are what is stored, so changing
 * one breaks reading events already saved.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event as built by its builder; stored and uploaded in its JSON form ({@link #toJson()}) and read
 * back by {@link #fromJson(JSONObject)}.
 */
abstract class BaseEvent {
    static boolean singlePass;

    static final int COUNT = 1;
    static final int ID_SET = 2;
    static final int ID_REPORT = 3;
    static final int REQUEST = 4;
    static final int WINDOW = 5;
    static final int CAMPAIGN = 6;
    static final int EVENT = 7;
    /**
     * Codes 8 to 10 have no case in builderFor, so fromJson returns null for them.
     */
    static final int TIMED = 11;

    static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    static final String KEY_NAME = "name";
    private static final String KEY_TIME = "time";
    private static final String KEY_MIN_TIME = "minTime";
    private static final String KEY_MAX_TIME = "maxTime";
    private static final String KEY_DELAY = "delay";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_PARAMS = "params";

    /**
     * Fresh for every new event; left non-final so fromJson can replace both with the stored
     * values.
     */
    private String id = UUID.randomUUID().toString();
    private long time = System.currentTimeMillis();
    private final long minTime;
    private final long maxTime;
    private final long delay;
    private final long period;
    private final long timeout;
    private final Map<String, Object> params;

    protected BaseEvent(AbstractBuilder<?, ?> builder) {
        minTime = builder.minTime;
        maxTime = builder.maxTime;
        delay = builder.delay;
        period = builder.period;
        timeout = builder.timeout;
        Map<String, Object> builderParams = builder.params;
        // Copied so later changes to the builder's map do not reach the event.
        params = builderParams == null ? null : new HashMap<String, Object>(builderParams);
    }

    /** Writes the fields of the event's own kind; the kinds that have none keep this. */
    protected void writeFields(JSONObject jsonObject) throws JSONException {
    }

    protected void readFields(JSONObject jsonObject) {
    }

    protected abstract String getEventName();

    protected abstract int getEventType();

    String getId() {
        return id;
    }

    /** @return whether the event outlived its timeout (0: never) at {@code now} */
    boolean isExpired(long now) {
        // Strictly greater: with time 1000 and timeout 500, now 1500 is not expired and 1600 is; a
        // timeout of 0 or less never expires.
        return timeout > 0 && now - time > timeout;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, id);
        json.put(KEY_TYPE, getEventType());
        json.put(KEY_NAME, getEventName());
        json.put(KEY_TIME, time);
        json.put(KEY_MIN_TIME, minTime);
        json.put(KEY_MAX_TIME, maxTime);
        json.put(KEY_DELAY, delay);
        json.put(KEY_PERIOD, period);
        json.put(KEY_TIMEOUT, timeout);
        if (params != null) {
            json.put(KEY_PARAMS, new JSONObject(params));
        }
        // Runs after the base keys, so a key a subclass writes with the same name replaces the
        // base value.
        writeFields(json);
        return json;
    }

    static String idOf(JSONObject json) {
        // Unlike fromJson's getString, this returns without throwing when the id key is missing.
        return json.optString(KEY_ID);
    }

    /** @return the event stored as {@code json}, or null when its type is unknown */
    static BaseEvent fromJson(JSONObject json) throws JSONException {
        // getInt throws JSONException when the type key is missing; the opt reads below yield 0
        // for missing fields instead.
        AbstractBuilder<?, ?> builder = builderFor(json.getInt(KEY_TYPE));
        if (builder == null) {
            return null;
        }
        builder.setMinTime(json.optLong(KEY_MIN_TIME));
        builder.setMaxTime(json.optLong(KEY_MAX_TIME));
        builder.setDelay(json.optLong(KEY_DELAY));
        builder.setPeriod(json.optLong(KEY_PERIOD));
        builder.setTimeout(json.optLong(KEY_TIMEOUT));
        JSONObject stored = json.optJSONObject(KEY_PARAMS);
        if (stored != null) {
            builder.setParams(JsonMapper.toMap(stored));
        }
        BaseEvent event = builder.build();
        // Set after build because the constructor always gives a new random id and the current
        // time.
        event.id = json.getString(KEY_ID);
        event.time = json.getLong(KEY_TIME);
        event.readFields(json);
        return event;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static AbstractBuilder<?, ?> builderFor(int type) {
        switch (type) {
            case COUNT:
                return new CounterBuilder(null);
            case ID_SET:
                return new EnrolledTestsBuilder();
            case ID_REPORT:
                return new ReportBuilder(null);
            case REQUEST:
                return new TrackingBuilder();
            case WINDOW:
                return new ScreenBuilder();
            case CAMPAIGN:
                // The campaign builder needs a self() implementation, supplied by this anonymous
                // subclass.
                return new AbstractCampaignEventBuilder() {
                    @Override
                    protected AbstractCampaignEventBuilder self() {
                        return this;
                    }
                };
            case EVENT:
                return new EventBuilder();
            case TIMED:
                return TimedEvent.create();
            default:
                return null;
        }
    }
}
