package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocation
  implements SupplierCallback
{
  final Object thisObj;
  final Method method;
  final Object result;
  final Object[] args;

  MethodInvocation(Object paramObject1, Method paramMethod, Object paramObject2, Object[] paramArrayOfObject)
  {
    this.thisObj = paramObject1;
    this.method = paramMethod;
    this.result = paramObject2;
    this.args = paramArrayOfObject;
  }

  @Override
  public Object invoke()
  {
    return NativeLoader.dispatch(this.thisObj, this.method, this.result, this.args);
  }
}
