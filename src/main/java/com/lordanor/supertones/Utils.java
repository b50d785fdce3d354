/*
 * Reports whether a package is installed: true when getPackageInfo finds it with no flags, and
 * false on NameNotFoundException.
 */
package com.lordanor.supertones;

import android.content.pm.PackageManager;


public class Utils {

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
