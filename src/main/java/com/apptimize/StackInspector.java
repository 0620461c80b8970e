package com.apptimize;

import java.lang.reflect.Method;

public class StackInspector
{
  private static final String excludedMethodName;
  private ActivityHook hook;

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

  public StackInspector(ActivityHook paramEnvironment)
  {
    this.hook = paramEnvironment;
    this.stackCache.set(null);
    paramEnvironment.addListener(new StackCacheListener(this));
  }

  public boolean isInStack(Method paramMethod)
  {
    boolean flag = MethodListener.singlePass;
    Object localObject;
    if (this.hook.isActive())
    {
      if (this.stackCache.get() == null)
        this.stackCache.set(Thread.currentThread().getStackTrace());
      localObject = (StackTraceElement[])this.stackCache.get();
      if (flag)
        localObject = Thread.currentThread().getStackTrace();
    }
    else
    {
      localObject = Thread.currentThread().getStackTrace();
    }
    if (paramMethod.getName().equals(excludedMethodName))
      return false;
    StackTraceElement[] arrayOfStackTraceElement = (StackTraceElement[])localObject;
    int i = arrayOfStackTraceElement.length;
    int j = 0;
    while (j < i)
    {
      StackTraceElement localStackTraceElement = arrayOfStackTraceElement[j];
      if ((!localStackTraceElement.getClassName().equals(NativeLoader.class.getName())) || (flag))
      {
        String str1 = localStackTraceElement.getClassName();
        String str2 = paramMethod.getDeclaringClass().getName();
        if ((str1.equals(str2)) && (localStackTraceElement.getMethodName().equals(paramMethod.getName())))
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
