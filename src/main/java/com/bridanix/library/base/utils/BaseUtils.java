/*
 * Small device and package lookups. getVersionCode and getMetaData read the Application stored by
 * BaseExternal.init, so init must run first; the others take a Context. A package or entry that
 * cannot be found gives 0, "" or null rather than an exception.
 */
package com.bridanix.library.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.bridanix.library.base.YyInter;

public class BaseUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getNoNullString(String s) {
        return s == null ? "" : s;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(YyInter.application, YyInter.application.getPackageName());
        // 0 when the app's own package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getWechatVersion(Context context) {
        // "" when the package named here is not installed.
        PackageInfo info = getPackageInfo(context, "com.tencent.mm");
        return info == null ? "" : info.versionName;
    }

    /**
     * Application meta-data as text; numeric values arrive as Integer. null when absent.
     */
    public static String getMetaData(String key) {
        try {
            // GET_META_DATA is needed, or metaData is not filled in.
            ApplicationInfo info = YyInter.application.getPackageManager().getApplicationInfo(
                    YyInter.application.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // String.valueOf gives "12" for an Integer 12 and "true" for a Boolean true.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel() {
        // null when the manifest has no "channel" entry.
        return getMetaData("channel");
    }

    /**
     * null for an app that is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static int getScreenWidth(Context context) {
        // In pixels, from the current display metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
