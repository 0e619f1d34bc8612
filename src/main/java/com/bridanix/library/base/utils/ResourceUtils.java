/*
 * Static helpers that read resources, screen metrics and resource identifiers through one
 * application Context, captured when the class is first loaded. Most public methods check that
 * context first and return a neutral fallback ("", -1 or 0) instead of throwing. The status bar,
 * navigation bar and hasNavBar lookups use the context without that check. The dp conversions read
 * the system display density and need no context, and the typed get*Id methods all funnel into
 * getIdentifierByType.
 */
package com.bridanix.library.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.log.YyLog;

/**
 * 资源工具类
 *
 */

public class ResourceUtils {


    static {
        // Runs on first use of the class, so YyInter.application must already be set by then. Its
        // application context is what gets stored, so no Activity is held.
        init(YyInter.application);
    }


    /**
     * Shared by every lookup below and set once by the static block.
     */
    private static Context mContext;

    static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 获取字符串
     *
     * @param resId 字符串资源Id
     */
    public static String getString(int resId) {
        // Returns "" instead of throwing when no context is available. An unknown resource id
        // still makes Resources.getString throw NotFoundException.
        if (mContext == null) {
            return "";
        }
        String res = mContext.getResources().getString(resId);
        YyLog.d("getString : " + res);
        return res;
    }

    /**
     * 获取颜色值
     *
     * @param resId 颜色资源 Id
     */
    public static int getColor(int resId) {
        if (mContext == null) {
            // -1 is the same int as opaque white (0xFFFFFFFF), so callers cannot tell this
            // fallback apart from a real white color.
            return -1;
        }
        int res = mContext.getResources().getColor(resId);
        YyLog.d("getColor : " + res);
        return res;
    }


    /**
     * 获取尺寸值
     *
     * @param resId 尺寸资源 Id
     */
    public static float getDimension(int resId) {
        if (mContext == null) {
            return 0;
        }
        float res = mContext.getResources().getDimension(resId);
        YyLog.d("getDimension : " + res);
        return res;
    }

    /**
     * 屏幕宽度
     */
    public static int width() {
        if (mContext == null) {
            return 0;
        }
        // Fills the metrics from the default display of the window service. Returns 0 when that
        // service is unavailable, so callers should read 0 as unknown.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            YyLog.d("width : " + metrics.widthPixels);
            return metrics.widthPixels;
        }
        return 0;
    }

    /**
     * 屏幕高度
     */
    public static int height() {
        if (mContext == null) {
            return 0;
        }
        // Same steps as width(), reporting heightPixels instead.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            YyLog.d("height : " + metrics.heightPixels);
            return metrics.heightPixels;
        }
        return 0;
    }

    /**
     * 状态栏高度
     */
    public static int statusBarHeight() {
        Resources resources = mContext.getResources();
        // Looks up the framework's own status_bar_height dimension by name; the result is 0 when
        // the platform does not define it.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * 获取虚拟按键bar高度
     *
     */
    public static int getNavigationBarHeight() {
        int height = 0;
        // A height is reported only when the framework config says a navigation bar is shown.
        // Otherwise the result is 0, even if the dimension exists.
        if (hasNavBar()) {
            Resources resources = mContext.getResources();
            int resourceId 	= resources.getIdentifier("navigation_bar_height","dimen", "android");
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }


    /**
     *  判断是否有导航栏
     *
     */
    private static boolean hasNavBar() {
        Resources resources = mContext.getResources();
        // Reads the framework boolean config_showNavigationBar. An id of 0 means the platform
        // lacks it, and that is treated as having no navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            return resources.getBoolean(id);
        }
        return false;
    }


    /**
     * 获取尺寸值
     *
     * @param resId 尺寸 Id
     */
    public static int getDimensionPixelSize(int resId) {
        if (mContext == null) {
            return 0;
        }
        // Unlike getDimension, the value is converted to whole pixels, and a non-zero dimension
        // yields at least 1.
        int res = mContext.getResources().getDimensionPixelSize(resId);
        YyLog.d("getDimensionPixelSize : " + res);
        return res;
    }


    /**
     * dp 转 px
     *
     * @param dip dp 值
     */
    public static int dp2px(float dip) {
        // Truncates toward zero: at density 2.75, 10dp gives 27.5, which becomes 27.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        int res = (int) (dip * scale);
        YyLog.d("dp2px : from =>" + dip + "  to=>" + res);
        return res;
    }

    public static int dip2px(float dip) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: at density 2.75,
        // 10dp gives 27.5 + 0.5 = 28.
        int res = (int) (dip * scale + 0.5f);
        YyLog.d("dip2px : from =>" + dip + "  to=>" + res);
        return res;
    }

    /**
     * Each typed wrapper passes the resource type name that Resources.getIdentifier expects, and
     * returns 0 when the name is not found.
     */
    public static int getId(String name) {
        return getIdentifierByType(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifierByType(name, "layout");
    }

    public static int getStringId(String name) {
        return getIdentifierByType(name, "string");
    }

    public static int getDrawableId(String name) {
        return getIdentifierByType(name, "drawable");
    }

    public static int getMipmapId(String name) {
        return getIdentifierByType(name, "mipmap");
    }

    public static int getColorId(String name) {
        return getIdentifierByType(name, "color");
    }

    public static int getDimenId(String name) {
        return getIdentifierByType(name, "dimen");
    }

    public static int getAttrId(String name) {
        return getIdentifierByType(name, "attr");
    }

    public static int getStyleId(String name) {
        return getIdentifierByType(name, "style");
    }

    public static int getAnimId(String name) {
        return getIdentifierByType(name, "anim");
    }

    public static int getArrayId(String name) {
        return getIdentifierByType(name, "array");
    }

    public static int getIntegerId(String name) {
        return getIdentifierByType(name, "integer");
    }

    public static int getBoolId(String name) {
        return getIdentifierByType(name, "bool");
    }

    /**
     * Searches only the app's own package, so framework resources are not found here. Returns 0
     * when there is no context, the name is unknown or the lookup throws.
     */
    private static int getIdentifierByType(String name, String root) {
        if (mContext == null) {
            return 0;
        }
        YyLog.d("getIdentifierByType ==> " + name);
        int identifier = 0;
        try {
            identifier = mContext.getResources().getIdentifier(name, root, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return identifier;
    }
}
