/*
 * A module call built by newInstance. BaseExternal routes on packageName; the module reads
 * methodCode and requestParams.
 */
package com.bridanix.library.base.external;

import android.app.Application;

import com.bridanix.library.base.YyInter;

import java.lang.ref.WeakReference;

/**
 * One call to a module: the module package, its method code and the parameters.
 */
public class Request {
    public String packageName;
    public String methodCode;
    public Object requestParams;
    /**
     * Weak, so holding a Request does not keep the Application alive; it holds null when init had
     * not run at creation.
     */
    public WeakReference<Application> applicationWeakReference;

    public static Request newInstance(String packageName, String methodCode, Object requestParams) {
        Request request = new Request();
        request.packageName = packageName;
        request.methodCode = methodCode;
        request.requestParams = requestParams;
        // Captured here, at creation rather than at dispatch, which is why init must precede any
        // request.
        request.applicationWeakReference = new WeakReference<>(YyInter.application);
        return request;
    }
}
