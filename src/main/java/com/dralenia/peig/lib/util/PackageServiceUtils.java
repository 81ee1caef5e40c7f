/*
 * Looks up installed packages and this app's string resources by name, with the target-package
 * lookup built on the string lookup.
 */
package com.dralenia.peig.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public final class PackageServiceUtils {

    private static final String LOG_TAG = PackageServiceUtils.class.getSimpleName();

    /**
     * Presence is tested by asking for the package info: success returns true and a
     * NameNotFoundException returns false, each logged at verbose level.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            Log.v(LOG_TAG, "Package " + packagename + " is installed.");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(LOG_TAG, "Package " + packagename + " is not installed.");
            return false;
        }
    }

    public static boolean existStringResource(String stringName, Context context) {
        // getIdentifier returns 0 when no string of that name exists in this app's package, so any
        // nonzero id means the string was found.
        int resourceID = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return resourceID != 0 ? true : false;
    }

    public static String findStringResource(String stringName, Context context) {
        int resourceID = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return resourceID != 0 ? context.getResources().getString(resourceID) : null;
    }

    /**
     * Returns the value of the string resource named target_package, or null when the app defines
     * none.
     */
    public static String findTargetPackage(Context context) {
        return findStringResource("target_package", context);
    }
}
