/*
 * Returns the package's first install time from PackageInfo, in milliseconds since the epoch.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class InstallTimeReader {
    public static long getFirstInstallTime(PackageInfo packageInfo) {
        return packageInfo.firstInstallTime;
    }
}
