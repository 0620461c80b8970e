package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ViewPaddingLeftProperty extends PropertyAccessor2<Number, View>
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

  ViewPaddingLeftProperty(Class paramClass, Class paramClass1, String paramString)
  {
    super(paramClass, paramClass1, paramString);
  }

  @Override
  public Method getAccessor()
    throws NoSuchMethodException
  {
    Class<View> localClass = View.class;
    Class[] arrayOfClass = new Class[4];
    arrayOfClass[0] = Integer.TYPE;
    arrayOfClass[1] = Integer.TYPE;
    arrayOfClass[2] = Integer.TYPE;
    arrayOfClass[3] = Integer.TYPE;
    return localClass.getMethod(methodName, arrayOfClass);
  }

  @Override
  public void setValue(View paramView, Number paramNumber)
  {
    paramView.setPadding(paramNumber.intValue(), paramView.getPaddingTop(), paramView.getPaddingRight(), paramView.getPaddingBottom());
  }
}
