/*
 * Captures a target, a reflected method, a second object and an argument array, so that a
 * NativeLoader dispatch can run later through the SupplierCallback interface and return whatever
 * dispatch returns.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocation
  implements SupplierCallback
{
  final Object target;
  final Method method;
  final Object original;
  final Object[] args;

  MethodInvocation(Object target, Method method, Object original, Object[] args)
  {
    this.target = target;
    this.method = method;
    this.original = original;
    this.args = args;
  }

  @Override
  public Object invoke()
  {
    return NativeLoader.dispatch(this.target, this.method, this.original, this.args);
  }
}
