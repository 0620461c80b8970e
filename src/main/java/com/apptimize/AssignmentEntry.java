/*
 * A JSONObject filled entirely in its constructor: the assignment's conditions are filtered twice
 * against one snapshot, once for failures and once for matches, and both sets are written with
 * their checked values.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's answer for one {@link Assignment}: whether all its conditions hold here, and the conditions that do
 * and don't, with the values they were checked against.
 */
final class AssignmentEntry extends JSONObject {
    AssignmentEntry(EventHub hub, Long id, Assignment assignment, ExperimentSnapshot context) throws JSONException {
        List<Condition> conditions = assignment.getConditions();
        Set<Condition> failing = Condition.filterNonMatching(conditions, context);
        // The id written is the parameter, not assignment.getId().
        put("id", id);
        // True exactly when filterNonMatching found no failing condition.
        put("matches", failing.isEmpty());
        put("matching", Condition.toJsonArrayWithValues(Condition.filterMatching(conditions, context), context));
        put("failing", Condition.toJsonArrayWithValues(failing, context));
    }
}
