/*
 * Deletes the file that DeviceIdentity.getFile resolves, when it exists, then sets the shared
 * reference to a CrashReport built from null.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

final class CrashReportCleanup implements Runnable
{
   final Context context;
   final AtomicReference crashReport;

   CrashReportCleanup(Context context, AtomicReference crashReport) {
      this.context = context;
      this.crashReport = crashReport;
   }

   @Override
   public void run() {
      File file = DeviceIdentity.getFile(this.context);
      if(file.exists()) {
         file.delete();
         this.crashReport.set(new CrashReport(null));
      }

   }
}
