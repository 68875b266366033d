/*
 * Looks up an installed package's APK path through the package manager; for an unknown package it
 * logs the name and returns an empty string.
 */
package com.alvolio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApkUtils
{
    /**
     * 返回已安装包的apk路径，未知时返回""
     */
    public static String getSourceApkPath(Context context, String packageName)
    {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ApkUtils", "package not found: " + packageName);
            return "";
        }
    }
}
