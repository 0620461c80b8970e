package com.apptimize;

/**
 * An immutable key/value pair of strings; neither field is checked for null.
 */
public class StringPair
{
  public final String key;
  public final String value;

  public StringPair(String key, String value)
  {
    this.key = key;
    this.value = value;
  }
}
