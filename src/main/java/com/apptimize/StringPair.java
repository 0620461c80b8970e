package com.apptimize;

public class StringPair
{
  public final String key;
  public final String value;

  public StringPair(String paramString1, String paramString2)
  {
    this.key = paramString1;
    this.value = paramString2;
  }
}
