/*
 * Holds a mutable, package-wide default retry count of 4.
 */
package com.apptimize;

class DefaultValues
{
  public static int retryLimit = 4;
}
