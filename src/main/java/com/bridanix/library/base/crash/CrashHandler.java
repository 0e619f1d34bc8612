package com.bridanix.library.base.crash;

import android.util.Log;

import com.bridanix.library.base.log.UploadLog;
import com.bridanix.library.base.log.YyLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Time of the last crash upload in ms. Starting at 0 means the first crash always passes the
     * 10-second check.
     */
    private long time = 0;

    /**
     * The default handler before this one, e.g. the platform's, which ends the process. Every
     * crash is handed on to it after it is saved.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("JuanTop", "uncaughtException: e:" + e.getMessage());
        YyLog.printEx(e);
        long current = System.currentTimeMillis();
        long difTime = current - time;
        // Crashes within 10 s of the last upload are still printed locally but not saved for
        // upload.
        if (difTime > 10 * 1000) {//每隔10秒上传一次日志
            Log.e("JuanTop", "uncaughtException: difTime:" + difTime);
            time = System.currentTimeMillis();
            UploadLog.get().saveCrashEx(e);
        }
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
