package com.bridanix.library.base;

import android.app.Application;

/**
 * Base module entry: holds the Application that BaseExternal.init hands in.
 */
public class YyInter {
    public static Application application;
}
