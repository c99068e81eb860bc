/*
 * Static helpers that read app facts from the Context held by the DaYu singleton: package info,
 * version name, app label and whether a permission is granted. Most helpers turn failures into an
 * empty string or null and log them rather than throw, so callers get a value even when a lookup
 * fails.
 */
package com.dortefen.xxzl.dayu.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortefen.xxzl.dayu.DaYu;

public class AppUtils
{
    public static Context getContext()
    {
        return DaYu.getInstance().getContext();
    }

    /**
     * Returns null if the lookup throws, for example for a package that is not installed.
     */
    public static PackageInfo getPackageInfo(String packageName)
    {
        PackageInfo packInfo = null;
        try
        {
            packInfo = getContext().getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (Exception e )
        {
            Logger.logException(e);
        }
        return packInfo;
    }

    /**
     * Never returns null: a missing PackageInfo or an empty version name both give "".
     */
    public static String getVersionName(PackageInfo packInfo)
    {
        String versionName = null;
        if (packInfo != null)
        {
            versionName = packInfo.versionName;
        }
        if (versionName == null || versionName.length() == 0)
        {
            versionName = "";
        }
        return versionName;
    }

    public static String getPackageName()
    {
        String packageName = getContext().getPackageName();
        if (packageName == null)
        {
            packageName = "";
        }
        return packageName;
    }

    /**
     * Checks the permission against this app's own package name.
     */
    public static boolean hasPermission(String permission)
    {
        PackageManager pm = getContext().getPackageManager();
        if (pm.checkPermission(permission, getPackageName()) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Return Application Name
     */
    public static String getAppName()
    {
        String appName = "";
        try
        {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    getPackageName(), 0);
            appName = packageManager.getApplicationLabel(applicationInfo)
                    .toString();
            if (appName == null)
            {
                appName = "";
            }

        } catch (Exception e)
        {
            Logger.logException(e);
        }
        return appName;
    }

    /**
     * Return Application Version Name
     */
    public static String getAppVersion()
    {
        return getVersionName(getPackageInfo(getPackageName()));
    }
}
