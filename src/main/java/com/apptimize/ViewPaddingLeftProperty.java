/*
 * Exposes a view's left padding as a Number property accessed by reflection. getAccessor looks up
 * a public View method with the stored name that takes four int parameters. setValue changes only
 * the left padding, reading the top, right and bottom values back from the view so they stay as
 * they were.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ViewPaddingLeftProperty extends ReflectivePropertyAccessor<Number, View>
{
  private static final String methodName;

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
        key = 38;
        break;
      case 1:
        key = 9;
        break;
      case 2:
        key = 98;
        break;
      case 3:
        key = 88;
        break;
      default:
        key = 42;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    methodName = new String(chars).intern();
  }

  ViewPaddingLeftProperty(Class targetClass, Class valueClass, String propertyName)
  {
    super(targetClass, valueClass, propertyName);
  }

  @Override
  public Method getAccessor()
    throws NoSuchMethodException
  {
    Class[] parameterTypes = new Class[4];
    parameterTypes[0] = Integer.TYPE;
    parameterTypes[1] = Integer.TYPE;
    parameterTypes[2] = Integer.TYPE;
    parameterTypes[3] = Integer.TYPE;
    // getMethod finds only public methods, inherited ones included, and throws
    // NoSuchMethodException if no method matches the name and the four int parameters.
    return View.class.getMethod(methodName, parameterTypes);
  }

  @Override
  public void setValue(View view, Number value)
  {
    // intValue truncates a fractional Number, so a value of 12.7 sets a left padding of 12.
    view.setPadding(value.intValue(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
  }
}
