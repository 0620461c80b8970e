/*
 * Applies a user id as a user-scope attribute under ApptimizeBridge.label, holding Apptimize.lock
 * for the whole update. If the engine exists, the value is set there. The id is also queued in
 * pendingCustomAttributes when there is no engine or when Apptimize.flag is nonzero. The session
 * logger can stop the update before either step.
 */
package com.apptimize;

final class UserIdUpdater implements Runnable
{
  final String id;
  private static final String logTag;

  // Decodes the obfuscated string.
  static
  {
    char[] chars = "".toCharArray();
    for (int j = 0; j < chars.length; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0:
        key = 86;
        break;
      case 1:
        key = 127;
        break;
      case 2:
        key = 16;
        break;
      case 3:
        key = 10;
        break;
      default:
        key = 115;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    logTag = new String(chars).intern();
  }

  UserIdUpdater(String id)
  {
    this.id = id;
  }

  @Override
  public void run()
  {
    synchronized (Apptimize.lock)
    {
      // When shouldAbort returns true for this verbose message, nothing is applied or queued.
      if ((Apptimize.sessionLogger != null) && (Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)))
        return;
      if (Apptimize.engine != null)
      {
        Apptimize.engine.setValueFor(AttributeScope.USER, ApptimizeBridge.label, this.id);
        if (Apptimize.flag == 0)
          return;
      }
      Apptimize.pendingCustomAttributes.put(ApptimizeBridge.label, this.id);
      return;
    }
  }
}
