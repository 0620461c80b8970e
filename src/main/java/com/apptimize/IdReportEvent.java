/*
 * Carries a limit and a set of test ids under the event name "report", writing both to JSON and
 * reading them back. A field absent from the JSON keeps its current value, and a null id set from
 * the builder becomes an empty set.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report about test ids (e.g. an impression) with a limit.
 */
class IdReportEvent extends BaseEvent {
    private int limit;
    private Set<Long> ids;

    IdReportEvent(AbstractIdReportBuilder<?> builder) {
        super(builder);
        limit = builder.limit;
        ids = IdSetEvent.copyOf(builder.ids);
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("limit", limit);
        json.put("ids", new JSONArray(ids));
    }

    @Override
    protected void readFields(JSONObject json) {
        limit = json.optInt("limit", limit);
        ids = IdSetEvent.readIds(json, ids);
    }

    @Override
    protected String getEventName() {
        return "report";
    }

    @Override
    protected int getEventType() {
        return ID_REPORT;
    }
}
