/*
 * Event carrying start, end and elapsed times copied from its builder during construction. It
 * writes the three longs into JSON, reads nothing back, and reports the TIMED type along with a
 * name built once in the static initializer.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimedEvent extends BaseEvent{

    private static final String eventName;

    private long startTime;

    private long endTime;

    private long elapsedTime;

    /**
     * The factory returns an ActionBuilder built with null, exposed only as a TimedEventBuilder
     * with an unknown type parameter.
     */
    public static TimedEventBuilder<?> create() {
        return new ActionBuilder(null);
    }

    /**
     * The three times are copied once, so later changes to the builder do not reach this event.
     */
    protected TimedEvent(TimedEventBuilder<?> builder) {
        super(builder);
        startTime = builder.getStartTime();
        endTime = builder.getEndTime();
        elapsedTime = builder.getElapsedTime();
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("", startTime);
        jsonObject.put("", endTime);
        jsonObject.put("", elapsedTime);
    }

    @Override
    protected void readFields(JSONObject jsonObject) {
    }

    @Override
    protected String getEventName() {
        return eventName;
    }

    @Override
    protected int getEventType() {
        return TIMED;
    }

    // Decodes the obfuscated event name.
    static {
        // Each character is XOR-ed with a key picked by its position modulo 5; for example
        // position 6 uses the case 1 key.
        char[] arr = "".toCharArray();
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 111;
                    break;
            }
            arr[i] = (char) (arr[i] ^ key);
        }
        // The final name is assigned exactly once and interned.
        eventName = new String(arr).intern();
    }
}
