/*
 * Keeps two maps from long test ids to long times: an active map that is always replaced whole,
 * and a pending map that is changed in place. updateKeys reconciles both maps against a current
 * set of ids, while addIfAbsent records a pending entry once per id. fromJson and toJson convert
 * to and from JSON objects whose map keys are decimal strings. All instance methods other than the
 * constructors are synchronized on the store, so swaps and reads share one lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LongMapStore
{
  /**
   * Always an unmodifiable map; updates replace the reference rather than edit it, so a map
   * returned by getActive never changes under its caller.
   */
  private Map<Long, Long> activeMap;
  /**
   * A mutable HashMap edited in place by addIfAbsent; getPending hands out only a read-only view
   * of it.
   */
  private Map<Long, Long> pendingMap;
  private static final String[] keys;

  // Decodes the obfuscated string table.
  static
  {
    String[] encoded = { "", "", "", "", "" };
    keys = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int key;
        switch (j % 5)
        {
        case 0:
          key = 46;
          break;
        case 1:
          key = 127;
          break;
        case 2:
          key = 13;
          break;
        case 3:
          key = 100;
          break;
        default:
          key = 30;
          break;
        }
        chars[j] = (char)(chars[j] ^ key);
      }
      keys[i] = new String(chars).intern();
    }
  }

  LongMapStore()
  {
    this.activeMap = Collections.emptyMap();
    this.pendingMap = new HashMap();
  }

  /**
   * Copies both inputs, so later changes to the parsed maps do not reach the store.
   */
  private LongMapStore(Map<Long, Long> active, Map<Long, Long> pending)
  {
    this.activeMap = Collections.unmodifiableMap(new HashMap(active));
    this.pendingMap = new HashMap(pending);
  }

  static LongMapStore fromJson(JSONObject json)
    throws JSONException
  {
    Map active = parseLongMap(keys[4], json);
    Map pending = parseLongMap(keys[3], json);
    return new LongMapStore(active, pending);
  }

  private static Map<Long, Long> parseLongMap(String key, JSONObject json)
    throws JSONException
  {
    // Stored keys arrive as strings and each is parsed to a long, e.g. "42" becomes 42L; a key
    // that is not a valid long aborts the whole parse.
    Map stored = JsonMapper.readMap(key, json, Long.class);
    HashMap result = new HashMap();
    Iterator iterator = stored.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      String id = (String)entry.getKey();
      try
      {
        result.put(Long.valueOf(Long.parseLong(id)), entry.getValue());
        if (BaseEvent.singlePass)
          break;
      }
      catch (NumberFormatException e)
      {
        // Turns the parse failure into a JSONException carrying the offending key text, so
        // fromJson callers deal with a single exception type.
        throw new JSONException(keys[2] + id);
      }
    }
    return result;
  }

  synchronized JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put(keys[0], mapToJson(this.activeMap));
    json.put(keys[1], mapToJson(this.pendingMap));
    return json;
  }

  private synchronized JSONObject mapToJson(Map<Long, Long> map)
  {
    HashMap result = new HashMap();
    Iterator iterator = map.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // Keys are written with String.valueOf, the decimal form that parseLongMap reads back.
      result.put(String.valueOf(entry.getKey()), entry.getValue());
      if (BaseEvent.singlePass)
        break;
    }
    return new JSONObject(result);
  }

  /**
   * Builds fresh maps from testIds, so ids missing from the set drop out of both maps; an id that
   * is already active keeps its stored time, and a new id gets now. A pending entry survives only
   * if its id is in the set, and null testIds empties both maps. For example, active {1:100},
   * pending {1:90, 2:95}, ids {1,3} and now 200 give active {1:100, 3:200} and pending {1:90}, and
   * the method returns true.
   */
  synchronized boolean updateKeys(Set<Long> testIds, long now)
  {
    HashMap active = new HashMap();
    HashMap pending = new HashMap();
    if (testIds != null)
    {
      Iterator iterator = testIds.iterator();
      while (iterator.hasNext())
      {
        Long testId = (Long)iterator.next();
        if (this.activeMap.containsKey(testId))
        {
          active.put(testId, this.activeMap.get(testId));
          if (BaseEvent.singlePass)
            active.put(testId, Long.valueOf(now));
        }
        else
        {
          active.put(testId, Long.valueOf(now));
        }
        if (this.pendingMap.containsKey(testId))
          pending.put(testId, this.pendingMap.get(testId));
        if (BaseEvent.singlePass)
          break;
      }
    }
    // Compares by content, so a reconcile that yields the same entries keeps the old map objects
    // and returns false.
    boolean changed = false;
    if (!this.activeMap.equals(active))
    {
      this.activeMap = Collections.unmodifiableMap(active);
      changed = true;
    }
    if (!this.pendingMap.equals(pending))
    {
      this.pendingMap = pending;
      changed = true;
    }
    return changed;
  }

  synchronized boolean addIfAbsent(long testId, long time)
  {
    // First write wins: a later call for the same id keeps the original time and returns false.
    if (!this.pendingMap.containsKey(Long.valueOf(testId)))
    {
      this.pendingMap.put(Long.valueOf(testId), Long.valueOf(time));
      return true;
    }
    return false;
  }

  synchronized boolean containsKey(long testId)
  {
    // Looks only at the pending map; ids present only in the active map report false.
    return this.pendingMap.containsKey(Long.valueOf(testId));
  }

  synchronized Map<Long, Long> getActive()
  {
    return this.activeMap;
  }

  synchronized Map<Long, Long> getPending()
  {
    // A live read-only view rather than a snapshot, so entries added later by addIfAbsent show
    // through it.
    return Collections.unmodifiableMap(this.pendingMap);
  }
}
