/*
 * Reads package info from the PackageManager. getVersion returns this app's versionName, or an
 * empty string when the lookup fails. isOldAppInstalled reports whether the package named by the
 * old_app property can be found.
 */
package com.briretix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Version {

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** 旧版app是否还安装着 */
    public static boolean isOldAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BriretixProp.getOld_app(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
