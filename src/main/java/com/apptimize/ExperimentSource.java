/*
 * Exposes a source's JSON, its test attribute maps and its state, and lets callers update it and
 * notify listeners through a shared reload set.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ExperimentSource {
    public JSONObject getJson();
    public List<AttributeMap> getTests();
    public ResultChain getState();
    public void update(boolean ignoreTestMute, Set<ExperimentSource> reloadSet);
    public void notifyListeners(Set<ExperimentSource> reloadSet);
}
