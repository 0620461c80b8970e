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
  private Map<Long, Long> activeMap;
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

  private LongMapStore(Map<Long, Long> paramMap1, Map<Long, Long> paramMap2)
  {
    this.activeMap = Collections.unmodifiableMap(new HashMap(paramMap1));
    this.pendingMap = new HashMap(paramMap2);
  }

  static LongMapStore fromJson(JSONObject paramJSONObject)
    throws JSONException
  {
    Map localMap1 = parseLongMap(keys[4], paramJSONObject);
    Map localMap2 = parseLongMap(keys[3], paramJSONObject);
    return new LongMapStore(localMap1, localMap2);
  }

  private static Map<Long, Long> parseLongMap(String paramString, JSONObject paramJSONObject)
    throws JSONException
  {
    Map localMap1 = JsonMapper.readMap(paramString, paramJSONObject, Long.class);
    HashMap localHashMap = new HashMap();
    Iterator localIterator = localMap1.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str = (String)localEntry.getKey();
      try
      {
        localHashMap.put(Long.valueOf(Long.parseLong(str)), localEntry.getValue());
        if (BaseEvent.singlePass)
          break;
      }
      catch (NumberFormatException localNumberFormatException)
      {
        throw new JSONException(keys[2] + str);
      }
    }
    return localHashMap;
  }

  synchronized JSONObject toJson()
    throws JSONException
  {
    JSONObject localJSONObject = new JSONObject();
    localJSONObject.put(keys[0], mapToJson(this.activeMap));
    localJSONObject.put(keys[1], mapToJson(this.pendingMap));
    return localJSONObject;
  }

  private synchronized JSONObject mapToJson(Map<Long, Long> paramMap)
  {
    HashMap localHashMap = new HashMap();
    Iterator localIterator = paramMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      localHashMap.put(String.valueOf(localEntry.getKey()), localEntry.getValue());
      if (BaseEvent.singlePass)
        break;
    }
    return new JSONObject(localHashMap);
  }

  synchronized boolean updateKeys(Set<Long> paramSet, long paramLong)
  {
    HashMap localHashMap1 = new HashMap();
    HashMap localHashMap2 = new HashMap();
    if (paramSet != null)
    {
      Iterator localIterator = paramSet.iterator();
      while (localIterator.hasNext())
      {
        Long localLong = (Long)localIterator.next();
        if (this.activeMap.containsKey(localLong))
        {
          localHashMap1.put(localLong, this.activeMap.get(localLong));
          if (BaseEvent.singlePass)
            localHashMap1.put(localLong, Long.valueOf(paramLong));
        }
        else
        {
          localHashMap1.put(localLong, Long.valueOf(paramLong));
        }
        if (this.pendingMap.containsKey(localLong))
          localHashMap2.put(localLong, this.pendingMap.get(localLong));
        if (BaseEvent.singlePass)
          break;
      }
    }
    boolean bool = false;
    if (!this.activeMap.equals(localHashMap1))
    {
      this.activeMap = Collections.unmodifiableMap(localHashMap1);
      bool = true;
    }
    if (!this.pendingMap.equals(localHashMap2))
    {
      this.pendingMap = localHashMap2;
      bool = true;
    }
    return bool;
  }

  synchronized boolean addIfAbsent(long paramLong1, long paramLong2)
  {
    if (!this.pendingMap.containsKey(Long.valueOf(paramLong1)))
    {
      this.pendingMap.put(Long.valueOf(paramLong1), Long.valueOf(paramLong2));
      return true;
    }
    return false;
  }

  synchronized boolean containsKey(long paramLong)
  {
    return this.pendingMap.containsKey(Long.valueOf(paramLong));
  }

  synchronized Map<Long, Long> getActive()
  {
    return this.activeMap;
  }

  synchronized Map<Long, Long> getPending()
  {
    return Collections.unmodifiableMap(this.pendingMap);
  }
}
