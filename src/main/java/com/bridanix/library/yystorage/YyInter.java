/*
 * Handles the storage module's requests by method code: it writes text to a file, either at once
 * or on the shared thread pool, or it stores and reads one string in a private SharedPreferences
 * file. The parameters come in the request's Bundle, and the application context comes from the
 * request's weak reference. Only getToSp returns a Response; saveToFile, saveToSp and any unknown
 * code return null.
 */
package com.bridanix.library.yystorage;

import android.content.Context;
import android.os.Bundle;

import com.bridanix.library.base.external.BaseInter;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Storage module: text files and SharedPreferences, reached through BaseExternal.
 */
public class YyInter extends BaseInter {

    @Override
    protected Response syncObtain(Request request) throws Exception {
        // requestParams must be a Bundle; any other type makes this cast throw, and the exception
        // leaves syncObtain through its throws clause.
        Bundle params = (Bundle) request.requestParams;
        switch (request.methodCode) {
            case "saveToFile": {
                String path = params.getString("path");
                String fileName = params.getString("fileName");
                String value = params.getString("value");
                boolean append = params.getBoolean("append");
                // With isAsync set, the write runs later on the pool and this method returns at
                // once, so the caller can't tell when or whether the file was written.
                if (params.getBoolean("isAsync")) {
                    ThreadPool.get().execute(() -> saveToFile(path, fileName, value, append));
                } else {
                    saveToFile(path, fileName, value, append);
                }
                break;
            }
            case "saveToSp": {
                // apply() queues the disk write and returns, but a following getToSp already sees
                // the new value in memory, as DispatchTest relies on.
                request.applicationWeakReference.get()
                        .getSharedPreferences(params.getString("fileName"), Context.MODE_PRIVATE).edit()
                        .putString(params.getString("key"), params.getString("value")).apply();
                break;
            }
            case "getToSp": {
                // A key that was never saved yields the Bundle's defaultValue; for example, key
                // "other" with defaultValue "none" gives "none".
                return Response.newInstance(request.applicationWeakReference.get()
                        .getSharedPreferences(params.getString("fileName"), Context.MODE_PRIVATE)
                        .getString(params.getString("key"), params.getString("defaultValue")));
            }
        }
        return null;
    }

    /**
     * Static synchronized locks on the class, so writes from the pool and from callers never
     * interleave in one file.
     */
    private static synchronized void saveToFile(String path, String fileName, String value, boolean append) {
        File dir = new File(path);
        // The result of mkdirs is ignored; if the directory can't be made, opening the stream
        // fails and the IOException is only printed.
        dir.mkdirs();
        // With append true the text goes to the end of the file; with false it replaces the old
        // content.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), append)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
