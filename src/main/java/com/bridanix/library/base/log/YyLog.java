/*
 * Sends log messages to Android logcat and, when asked, to text files, picking each message's tag
 * by matching the calling class's name against package prefixes registered through init. Each of
 * i, d and e finds the first stack frame outside YyLog and maps its class to a tag. The enables
 * map then decides whether the message prints, and the saves map or a "Function-" prefix decides
 * whether it is stored. Storing sends a Bundle request to the external storage module from a
 * single-thread executor, so file writes run one at a time. init must run first because it sets
 * logDir, which every file path uses; other helpers share the log file and build a version report.
 */
package com.bridanix.library.base.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.check.CheckUtils;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.thread.ThreadPool;
import com.bridanix.library.base.utils.BaseUtils;
import com.bridanix.library.base.utils.FileUtils;
import com.bridanix.library.base.utils.ReflexUtils;
import com.bridanix.library.base.utils.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class YyLog {

    /**
     * Fallback tag used when the caller's class matches no registered package, or when the stack
     * walk finds no caller.
     */
    private static final String sTag = "YyLog";
    //key:apk包名或功能包名, value:log标记
    private static final Map<String, String> tags = new HashMap<>();
    //key:log标记, value:log日志是否启用
    private static final Map<String, Boolean> enables = new HashMap<>();
    //key:log标记, value:log日志是否保存至文件
    private static final Map<String, Boolean> saves = new HashMap<>();
    /**
     * Null until the first init call, and rewritten by every later one.
     */
    private static String logDir;//log日志存储根目录

    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on this instance.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Main-looper handler: saveLog uses it to move work off non-main threads, and shareLogFile
     * uses it to show a toast.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so ordinary log writes reach the storage request one at a time, in the
     * order they were submitted.
     */
    private static final ExecutorService singleService = Executors.newSingleThreadExecutor();
    private static final Object clockLog = new Object();

    /**
     * 初始化log的tag,及是否启用
     */
    public static void init(Context context, Class<?> clazz, JSONObject config) {
        // A missing config only reports the class through e and registers nothing, so that
        // package's calls fall back to the YyLog tag.
        if (config == null){
            e("class:"+clazz);
            return;
        }

        // Delegates with the values stored under the logTag, logEnable and logSave keys.
        init(context, clazz, config.getString("logTag"), config.getBoolean("logEnable"), config.getBoolean("logSave"));
    }

    /**
     * 初始化log的tag,及是否启用
     *
     * @param clazz  类名
     * @param logTag log的tag
     */
    public static void init(Context context, Class<?> clazz, String logTag, boolean logEnable, boolean logSave) {
        String packageName;
        Package p = clazz.getPackage();
        // Classes in the default package have no Package and are registered under
        // "com.bridanix.library". Calling init again for the same package replaces its tag, and
        // every init call resets logDir.
        if (p != null) {
            //library包下的tag
            packageName = p.getName();
        } else {
            //apk包下的tag
            packageName = "com.bridanix.library";
        }
        // getTag iterates tags while holding this same lock, so writes lock it too.
        synchronized (tags) {
            tags.put(packageName, logTag);
        }
        // Both flags are keyed by tag rather than by package, so packages that share a tag share
        // these settings, and the latest init wins.
        enables.put(logTag, logEnable);
        saves.put(logTag, logSave);

        logDir = getLogDirPath(context);

        // This goes through e, which skips YyLog frames, so it is tagged by the class that called
        // init and follows that tag's flags.
        e("LogLib init success --> tags:" + logTag);
    }

    /**
     * i log
     */
    public static void i(String log) {
        // Null or empty messages are dropped before any stack walk.
        if (TextUtils.isEmpty(log)) return;
        StackTraceElement stackTraceElement = getStackTraceElement();
        String tag = getTag(stackTraceElement);
        // Printing and saving are decided separately, so a tag can be silent in logcat but still
        // be written to its file.
        if (enable(tag)) {
            // The prefix comes from getStackInfo, for example "(Foo.java:42):" before the message
            // text.
            Log.i(tag, getStackInfo(stackTraceElement) + log);
        }

        if (isSave(tag)) {
            saveLog(log, tag);
        }
    }

    /**
     * d log
     */
    public static void d(String log) {
        if (TextUtils.isEmpty(log)) return;
        StackTraceElement stackTraceElement = getStackTraceElement();
        String tag = getTag(stackTraceElement);
        if (enable(tag)) {
            Log.d(tag, getStackInfo(stackTraceElement) + log);
        }

        if (isSave(tag)) {
            saveLog(log, tag);
        }
    }

    /**
     * e log
     */
    public static void e(String log) {
        // Same flow as i at error level; most of this class's own messages use it.
        if (TextUtils.isEmpty(log)) return;
        StackTraceElement stackTraceElement = getStackTraceElement();
        String tag = getTag(stackTraceElement);
        if (enable(tag)) {
            Log.e(tag, getStackInfo(stackTraceElement) + log);
        }

        if (isSave(tag)) {
            saveLog(log, tag);
        }
    }

    /**
     * log异常信息
     */
    public static void printEx(Exception e) {
        // Builds one message from the exception's toString plus one "at Class.method(File:line)"
        // line per frame, then logs it through e under the caller's tag.
        StringBuilder log = new StringBuilder(e.toString() + "\n");
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            log.append("at ").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append("(").append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber()).append(")\n");
        }
        e(log.toString());
    }

    /**
     * log异常信息
     */
    public static void printEx(Throwable e) {
        // Same text as the Exception overload, for any Throwable.
        StringBuilder log = new StringBuilder(e.toString() + "\n");
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            log.append("at ").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append("(").append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber()).append(")\n");
        }
        e(log.toString());
    }

    /**
     * 打印json
     *
     * @param msg 要打印的内容(json字符串)
     */
    public static void printJson(String msg) {
        try {
            // Only text starting with { or [ is re-indented by four spaces; other text passes
            // through unchanged, and a parse failure leaves msg as given.
            if (msg.startsWith("{")) {
                org.json.JSONObject jsonObject = new org.json.JSONObject(msg);
                msg = jsonObject.toString(4);
            } else if (msg.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(msg);
                msg = jsonArray.toString(4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator == null) {
            //不用格式化了
            e(msg);
            return;
        }

        // Each line becomes its own e call, prefixed with a box edge and framed by top and bottom
        // borders.
        printLine(true);
        String[] lines = msg.split(lineSeparator);
        for (String line : lines) {
            e("║" + line);
        }
        printLine(false);
    }

    /**
     * Draws the top or bottom border of the box that printJson frames its lines with.
     */
    private static void printLine(boolean isTop) {
        if (isTop) {
            e("╔═══════════════════════════════════════════════════════════════════════════════════════════════════");
        } else {
            e("╚═══════════════════════════════════════════════════════════════════════════════════════════════════");
        }
    }

    /**
     * 保存异常信息到本地
     */
    public static void saveEx(final Throwable e) {
        // Crash entries bypass the storage-tag filter and the single-thread executor. They get a
        // timestamp header and three trailing blank lines as a separator, and use the same 3 MB
        // reset as saveLogToFile.
        ThreadPool.get().execute(() -> {
            String formatDate;
            synchronized (format) {
                formatDate = format.format(new Date());
            }
            StringBuilder log = new StringBuilder(formatDate + "\n");
            log.append(e.toString()).append("\n");
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                log.append("at ").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append("(").append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber()).append(")\n");
            }
            log.append("\n\n\n");

            File file = new File(logDir, "crash_log.txt");
            // 3 MB is 3,145,728 bytes; a longer file is deleted and recreated empty before this
            // entry is appended.
            if (file.length() > 1024 * 1024 * 3) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", logDir);
            bundle.putString("fileName", "crash_log.txt");
            bundle.putString("value", log.toString());
            bundle.putBoolean("append", true);
            bundle.putBoolean("isAsync", false);
            // The Bundle carries the directory, file name, text and the append and isAsync flags
            // for the storage module's saveToFile action.
            Request request = Request.newInstance("com.bridanix.library.yystorage", "saveToFile", bundle);
            BaseExternal.syncObtain(request);
        });
    }

    /**
     * Needs init to have run, because new File throws NullPointerException for a null path.
     */
    public static File getLogDir() {
        return new File(logDir);
    }

    /**
     * 解析tag
     */
    private static String getTag(StackTraceElement stackTraceElement) {
        // Returns the tag of the first registered package that prefixes the caller's class name:
        // com.bridanix.library.moments.X gets the tag registered for com.bridanix.library.moments,
        // while an unmatched class gets "YyLog". HashMap order is unspecified, so when registered
        // prefixes nest, either one may match.
        String log = null;
        if (stackTraceElement != null) {
            String className = stackTraceElement.getClassName();
            String packageName = "";
            synchronized (tags) {
                for (String p : tags.keySet()) {
                    if (className.startsWith(p)) {
                        packageName = p;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(packageName)) {
                log = tags.get(packageName);
            }
        }
        if (TextUtils.isEmpty(log)) {
            log = sTag;
        }
        return log;
    }

    /**
     * 是否启用log
     */
    private static boolean enable(String logTag) {
        // Unregistered tags, including the YyLog fallback, print by default.
        Boolean enable = enables.get(logTag);
        if (enable == null) {
            return true;
        } else {
            return enable;
        }
    }

    /**
     * 是否保存log到本地
     */
    private static boolean isSave(String logTag) {
        //function日志都需要存储
        if (logTag.startsWith("Function-")) return true;

        // Unlike enable, an unknown tag is not saved unless it carries the Function- prefix.
        Boolean save = saves.get(logTag);
        if (save == null) {
            return false;
        } else {
            return save;
        }
    }

    /**
     * 保存log到本地
     *
     * @param log log
     * @param tag tag
     */
    private static void saveLog(String log, String tag) {
        if (tag.contains("storage") || tag.contains("Storage")) return;//处理和外部storage应用结合引起的循环调用问题
        // Chooses by thread name: a thread whose name contains "main" submits straight to the
        // executor, while any other thread first posts to the main looper, which then submits.
        if (Thread.currentThread().getName().contains("main")) {
            singleService.submit(() -> saveLogToFile(log, tag));
        } else {
            mHandler.post(() -> singleService.submit(() -> saveLogToFile(log, tag)));
        }
    }

    private static void saveLogToFile(String log, String tag) {
        // Every "Function-" tag shares Function_log.txt, and any other tag gets its own file; for
        // example, tag Net writes Net_log.txt.
        String fileName = "Function_log.txt";
        try {
            //function日志都保存到一个文件
            if (!tag.startsWith("Function-")) {
                fileName = tag + "_log.txt";
            }
            File file = new File(logDir, fileName);

            // Same 3 MB reset as crash_log.txt: a file larger than 3,145,728 bytes starts over
            // empty.
            if (file.length() > 1024 * 1024 * 3) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String formatDate;
            synchronized (format) {
                formatDate = format.format(new Date());
            }
            // Each line is laid out as "yyyy-MM-dd HH:mm:ss /Net：message" with a full-width colon
            // and a trailing newline.
            log = formatDate + " /" + tag + "：" + log + "\n";
            Bundle bundle = new Bundle();
            bundle.putString("path", logDir);
            bundle.putString("fileName", fileName);
            bundle.putString("value", log);
            bundle.putBoolean("append", true);
            bundle.putBoolean("isAsync", false);
            Request request = Request.newInstance("com.bridanix.library.yystorage", "saveToFile", bundle);
            BaseExternal.syncObtain(request);

        } catch (Exception e) {
            // Failures go to plain Log.e rather than through YyLog, so a failed save cannot start
            // another save.
            Log.e("JuanTop", "saveLogToFile: e:" + e.toString());
        }

    }

    /**
     * 获取正确的StackTraceElement
     */
    private static StackTraceElement getStackTraceElement() {
        // Walks the current stack: the first YyLog frame sets the flag, and the first frame after
        // that run of YyLog frames is the caller. For Foo.bar calling YyLog.i, the frames after
        // getStackTrace are getStackTraceElement, then i, then Foo.bar, which is returned. If no
        // YyLog frame is found, the result is null.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean isFindMine = false;
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (isFindMine) {
                isFindMine = TextUtils.equals(stackTraceElement.getClassName(), YyLog.class.getName());
                if (!isFindMine) {
                    return stackTraceElement;
                }
            } else {
                isFindMine = TextUtils.equals(stackTraceElement.getClassName(), YyLog.class.getName());
            }
        }
        return null;
    }

    /**
     * 获取调用信息
     */
    private static String getStackInfo(StackTraceElement stackTraceElement) {
        // With no caller found, the message is printed with no prefix.
        if (stackTraceElement == null) {
            return "";
        }

        return "(" + getFileName(stackTraceElement) + ":" + stackTraceElement.getLineNumber() + "):";
    }

    /**
     * 获取fileName
     */
    private static String getFileName(StackTraceElement stackTraceElement) {
        // When the frame has no file name, the simple class name is used instead: com.x.Foo
        // becomes Foo.java, and com.x.Foo$Bar becomes Foo$Bar.java.
        String fileName = stackTraceElement.getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        String className = stackTraceElement.getClassName();
        if (TextUtils.isEmpty(className)) {
            className = "null";
        } else {
            int index = className.lastIndexOf(".");
            className = className.substring(index + 1) + ".java";
        }
        return className;
    }

    /**
     * 获取log日志存储根目录
     */
    private static String getLogDirPath(Context context) {
        String logPath;
        //判断sdcard是否存在
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardExist) {
            logPath = context.getExternalFilesDir("log").getAbsolutePath();
        } else {
            logPath = context.getFilesDir().getAbsolutePath() + File.separator + "log";
        }
        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return logPath;
    }

    /**
     * 分享Log日志
     */
    public static void shareLogFile(Context context, String authority) {
        ThreadPool.get().execute(() -> {
            if (context == null) return;
            // Only the shared Function_log.txt is offered; per-tag files and crash_log.txt are
            // not.
            File file = new File(logDir + "/Function_log.txt");
            if (!file.exists()) {
                mHandler.post(() -> BaseUtils.showToast(context, "Log 日志不存在"));
                return;
            }

            // Copies the log to log.txt at the root of external storage and shares that copy; if
            // the copy fails, the task ends with no toast.
            String dstFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log.txt";
            try {
                File copy = new File(dstFile);
                if (!copy.exists()) {
                    copy.createNewFile();
                }
                FileUtils.copyFile(file.getAbsolutePath(), dstFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            file = new File(dstFile);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, authority, file);
            } else {
                uri = Uri.fromFile(file);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK is needed because context may not be an Activity; the chooser carries it too.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    /**
     * 获取功能库、应用及设备的版本信息
     */
    public static String getNotesLog() {
        // Produces three blocks separated by blank lines: one line per function library that is
        // present, two lines of app versions, then device lines.
        StringBuffer sb = new StringBuffer();
        splicingFunctionLib("addfans", "com.bridanix.library.addfans", "com.bridanix.library.addfans.ExtAddFans", sb);
        splicingFunctionLib("clear", "com.bridanix.library.clear", "com.bridanix.library.clear.ExtClear", sb);
        splicingFunctionLib("core", "com.bridanix.library.function_core", "com.bridanix.library.function_core.Version", sb);
        splicingFunctionLib("group", "com.bridanix.library.group", "com.bridanix.library.group.ExtGroup", sb);
        splicingFunctionLib("groupsend", "com.bridanix.library.groupsend", "com.bridanix.library.groupsend.ExtGroupSend", sb);
        splicingFunctionLib("likecomments", "com.bridanix.library.likecomments", "com.bridanix.library.likecomments.ExtLikeComments", sb);
        splicingFunctionLib("moments", "com.bridanix.library.moments", "com.bridanix.library.moments.ExtMoments", sb);
        splicingFunctionLib("videonum", "com.bridanix.library.videonum", "com.bridanix.library.videonum.ExtVideoNum", sb);
        splicingFunctionLib("zombie", "com.bridanix.library.zombie", "com.bridanix.library.zombie.ExtZombie", sb);
        sb.append("\n");
        // Reads YyInter.application, so that field must already be set.
        splicingThirdAppVersion("app", YyInter.application.getPackageName(), sb);
        splicingThirdAppVersion("wx", "com.tencent.mm", sb);
        sb.append("\n");
        splicingAndroidVersion(sb);
        return sb.toString();
    }

    private static void splicingFunctionLib(String funcName, String funcPackageName, String extClass, StringBuffer sb) {
        String className = funcPackageName + ".YyInter";
        String buildConfigClass = funcPackageName + ".BuildConfig";
        // A library whose YyInter class is absent is left out. A listed one reads like "[moments]
        // [VERSION]  [lv:local]  [rv:running]".
        if (!CheckUtils.checkClass(className)) return;

        sb.append("[").append(funcName).append("]").append("  ");
        // The casts expect VERSION to be a String and the dex versions to be Integers; a null from
        // reflection is appended as "null".
        String value = (String) ReflexUtils.getStaticFieldValue(buildConfigClass, "VERSION");
        sb.append("[").append(value).append("]").append("  ");
        Integer lv = (Integer) ReflexUtils.getStaticFieldValue(className, "LOCAL_DEX_FILE_VERSION");
        sb.append("[").append("lv:").append(lv).append("]").append("  ");
        Integer rv = (Integer) ReflexUtils.getStaticFieldValue(extClass, "RUNNING_DEX_FILE_VERSION");
        sb.append("[").append("rv:").append(rv).append("]").append("  ");
        sb.append("\n");
    }

    private static void splicingThirdAppVersion(String appName, String appPackageName, StringBuffer sb) {
        sb.append("[").append(appName).append("]").append("  ");
        PackageInfo appInfo = BaseUtils.getPackageInfo(YyInter.application, appPackageName);
        // A null PackageInfo prints vc:null and vn:null, so the line is always written.
        if (appInfo == null) {
            sb.append("[").append("vc:null").append("]").append("  ");
            sb.append("[").append("vn:null").append("]").append("  ");
        } else {
            sb.append("[").append("vc:").append(appInfo.versionCode).append("]").append("  ");
            sb.append("[").append("vn:").append(appInfo.versionName).append("]").append("  ");
        }
        sb.append("\n");
    }

    private static void splicingAndroidVersion(StringBuffer sb) {
        sb.append("[").append("brand:").append(SystemUtil.getDeviceBrand()).append("]").append("\n");
        sb.append("[").append("model:").append(SystemUtil.getSystemModel()).append("]").append("\n");
        sb.append("[").append("version:").append(SystemUtil.getSystemVersion()).append("]").append("\n");
        sb.append("[").append("channel:").append(BaseUtils.getChannel()).append("]").append("\n");
        // Calls a static method of the core library by reflection and casts the result to Integer;
        // a null result prints as "null".
        Integer touch = (Integer) ReflexUtils.callStaticMethod("com.bridanix.library.function_core.FuncDbHelper", "isSupportTouch");
        sb.append("[").append("isSupportTouch:").append(touch).append("]").append("\n");
    }
}
