/*
 * Checks YyLog: which tags reach logcat and the log files, JSON framing, sharing the function log,
 * appends to the crash log, and the device notes text. File writes happen off the test thread, so
 * the tests poll the log directory. Polling also idles the main looper, so that toasts and
 * activity starts take effect. Each YyLog.init changes the tag and the switches that later calls
 * use.
 */
package com.bridanix.library.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.log.YyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class YyLogTest extends SdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns the first value that isn't
     * null.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing after 5 s");
    }

    /**
     * A missing or unreadable file counts as empty text, so polling keeps going.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String awaitText(String fileName, String needle) throws InterruptedException {
        File file = new File(YyLog.getLogDir(), fileName);
        return await(() -> read(file).contains(needle) ? read(file) : null);
    }

    private static String logcat(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Drops everything up to and including the first "):" in each message, keeping only
            // the logged text.
            sb.append(item.msg.substring(item.msg.indexOf("):") + 2)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void networkInitSavesTaggedLines() throws Exception {
        initNetwork("Net", true);

        String text = awaitText("Net_log.txt", "network init success");
        // (?s) lets .* cross lines; the last line must be a timestamp, then /Net, a full-width
        // colon and the message.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d /Net：network init success\n"));
    }

    @Test
    public void tagRulesDecideLogcatAndFile() throws Exception {
        // Quiet has both switches off and Storage both on, yet neither gets a file; Function-t
        // lines land in Function_log.txt, as the checks below show.
        YyLog.init(app, YyLogTest.class, "Quiet", false, false);
        YyLog.e("hidden");
        YyLog.init(app, YyLogTest.class, "Storage", true, true);
        YyLog.e("looped");
        YyLog.init(app, YyLogTest.class, "Function-t", true, false);
        YyLog.printJson("{\"a\":1,\"b\":\"x\"}");

        // printJson indents by four spaces inside a frame of ║ and ═ characters.
        String box = "═\n║{\n║    \"a\": 1,\n║    \"b\": \"x\"\n║}\n╚═";
        assertTrue(logcat("Function-t"), logcat("Function-t").contains(box));
        awaitText("Function_log.txt", "/Function-t：╚═");
        assertEquals("", logcat("Quiet"));
        assertFalse(new File(YyLog.getLogDir(), "Quiet_log.txt").exists());
        assertFalse(new File(YyLog.getLogDir(), "Storage_log.txt").exists());
    }

    @Test
    public void shareLogFileToastsOrOffersCopiedFunctionLog() throws Exception {
        YyLog.init(app, YyLogTest.class, "T", true, false);
        // Deleting the function log first makes shareLogFile show its not-found toast.
        new File(YyLog.getLogDir(), "Function_log.txt").delete();
        YyLog.shareLogFile(app, "com.bridanix.library.fileProvider");
        assertEquals("Log 日志不存在", await(ShadowToast::getTextOfLatestToast));

        YyLog.init(app, YyLogTest.class, "Function-s", true, false);
        YyLog.e("to share");
        String saved = awaitText("Function_log.txt", "to share");
        YyLog.shareLogFile(app, "com.bridanix.library.fileProvider");
        Intent chooser = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose stream is log.txt in external storage, served by the
        // file provider, and that copy must match the saved log.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.bridanix.library.fileProvider/external/log.txt", uri.toString());
        assertEquals(saved, read(new File(Environment.getExternalStorageDirectory(), "log.txt")));
    }

    @Test
    public void saveExAppendsToCrashLog() throws Exception {
        YyLog.init(app, YyLogTest.class, "T", true, false);
        YyLog.saveEx(new IllegalStateException("bad"));
        // Waits for a closing parenthesis followed by four newlines, which mark the end of the
        // appended entry.
        String text = awaitText("crash_log.txt", ")\n\n\n\n");
        // The entry starts with a timestamp, then the exception line, then this test method's own
        // frame.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\njava.lang.IllegalStateException: bad\n"
                + "at com\\.bridanix\\.library\\.base\\.YyLogTest\\.saveExAppendsToCrashLog\\(YyLogTest\\.java:\\d+\\)\n(?s).*"));
    }

    @Test
    public void notesLogListsAppWxAndDevice() {
        String notes = YyLog.getNotesLog();
        // The notes start with the app version, leave the WeChat fields null here, and end with
        // the channel and touch-support lines.
        assertTrue(notes, notes.startsWith("\n[app]  [vc:"));
        assertFalse(notes, notes.contains("[app]  [vc:null]"));
        assertTrue(notes, notes.contains("\n[wx]  [vc:null]  [vn:null]  \n\n[brand:"));
        assertTrue(notes, notes.endsWith("[channel:official]\n[isSupportTouch:null]\n"));
    }
}
