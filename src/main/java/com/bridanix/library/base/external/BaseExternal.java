/*
 * Routes requests between modules by package name. Each package's YyInter class is loaded by
 * reflection once, cached, and handed the request. init must run first, because it stores the
 * Application that every Request captures and installs the process-wide crash handler.
 */
package com.bridanix.library.base.external;

import android.app.Application;

import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.crash.CrashHandler;
import com.bridanix.library.base.iml.Callback;
import com.bridanix.library.base.utils.BaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatch between modules: a request reaches the class packageName + ".YyInter".
 */
public class BaseExternal {

    /**
     * key: module package, value: its version; filled by the host.
     */
    public static Map<String, String> pckAndVersion = new HashMap<>();

    /**
     * Cache of loaded module entry points, read and written only under getInter's lock.
     */
    private static final Map<String, BaseInter> inters = new HashMap<>();
    private static UserInfoCallback userInfoCallback;

    public static void init(Application application, UserInfoCallback callback) {
        YyInter.application = application;
        userInfoCallback = callback;
        // Replaces any default uncaught-exception handler already set in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    public static UserInfoCallback getUserInfoCallback() {
        return userInfoCallback;
    }

    public static int getChannelId() {
        // getMetaData returns an integer meta-data value as text, e.g. 12 becomes "12" and parses
        // back to 12.
        return Integer.parseInt(BaseUtils.getMetaData("channelId"));
    }

    public static int getProductId() {
        return Integer.parseInt(BaseUtils.getMetaData("productId"));
    }

    public static Response syncObtain(Request request) {
        try {
            BaseInter inter = getInter(request.packageName);
            // null when no module class loads or when the module throws.
            return inter == null ? null : inter.syncObtain(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void asyncObtain(Request request, final Callback<Response> callback) {
        try {
            BaseInter inter = getInter(request.packageName);
            if (inter != null) {
                // callback::callback adapts the caller's Callback to the ObtainCallback the module
                // expects.
                inter.asyncObtain(request, callback::callback);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the module is absent or its asyncObtain throws; the caller then gets a
        // Response whose data is null.
        callback.callback(Response.newInstance(null));
    }

    private static synchronized BaseInter getInter(String packageName) {
        BaseInter inter = inters.get(packageName);
        if (inter == null) {
            try {
                // e.g. "com.bridanix.library.network" loads
                // "com.bridanix.library.network.YyInter"; a failed load is not cached, so it is
                // tried again on the next call.
                inter = (BaseInter) Class.forName(packageName + ".YyInter").newInstance();
                inters.put(packageName, inter);
            } catch (Exception e) {
                return null;
            }
        }
        return inter;
    }
}
