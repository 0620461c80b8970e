/*
 * Reports whether a reflected method appears on the current thread's call stack, matching frames
 * by declaring class name and method name. While the ForegroundNotifier reports active, the stack
 * trace is captured once per thread and reused from a ThreadLocal. Otherwise a fresh trace is
 * taken on each call. A StackCacheListener is registered with the notifier at construction.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class StackInspector
{
  private static final String excludedMethodName;
  private ForegroundNotifier hook;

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
        key = 39;
        break;
      case 1:
        key = 4;
        break;
      case 2:
        key = 26;
        break;
      case 3:
        key = 108;
        break;
      default:
        key = 5;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    excludedMethodName = new String(chars).intern();
  }

  public StackInspector(ForegroundNotifier hook)
  {
    this.hook = hook;
    this.stackCache.set(null);
    hook.addListener(new StackCacheListener(this));
  }

  public boolean isInStack(Method method)
  {
    boolean flag = MethodListener.singlePass;
    StackTraceElement[] stack;
    // With caching, later calls on the same thread test the stored trace, not the caller's current
    // stack, until stackCache is set back to null.
    if (this.hook.isActive())
    {
      if (this.stackCache.get() == null)
        this.stackCache.set(Thread.currentThread().getStackTrace());
      stack = this.stackCache.get();
      if (flag)
        stack = Thread.currentThread().getStackTrace();
    }
    else
    {
      stack = Thread.currentThread().getStackTrace();
    }
    // A method whose name equals excludedMethodName is never reported, whatever the stack holds.
    if (method.getName().equals(excludedMethodName))
      return false;
    int i = stack.length;
    int j = 0;
    while (j < i)
    {
      StackTraceElement element = stack[j];
      // Frames whose class is NativeLoader are not matched against the method.
      if ((!element.getClassName().equals(NativeLoader.class.getName())) || (flag))
      {
        // Parameter types are ignored, so any overload with the same name in the same class counts
        // as a match.
        if ((element.getClassName().equals(method.getDeclaringClass().getName())) && (element.getMethodName().equals(method.getName())))
          return true;
      }
      j++;
      if (flag)
        break;
    }
    return false;
  }

  ThreadLocal<StackTraceElement[]> stackCache = new ThreadLocal();

}
