/*
 * Sets core-thread timeout on a ThreadPoolExecutor through one static call.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ExecutorCompat
{
   public static void setCoreTimeout(ThreadPoolExecutor executor, boolean allowTimeout) {
      executor.allowCoreThreadTimeOut(allowTimeout);
   }
}
