/*
 * Checks the base module's crash handler and its log content provider through a ContentResolver.
 * Crashes are raised on throwaway threads; the SDK handler must hand each throwable on to the
 * handler set before init, and it must store a crash row with errorType 2 and the user, product
 * and channel values. The provider tests cover insert, query, update, delete, unknown URIs, and
 * batches that either commit or roll back as a whole. LogModel's factory methods are checked for
 * the fields they fill.
 */
package com.bridanix.library.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.db.LogModel;
import com.bridanix.library.base.external.BaseExternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashAndProviderTest extends SdkTest {
    private static final String AUTHORITY = "com.bridanix.library.baseProvider";
    private static final Uri LOG = Uri.parse("content://" + AUTHORITY + "/tableLog");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Flattens the matching rows into one array, row by row and column by column; for example, two
     * rows of two columns give four values, and no match gives an empty array.
     */
    private String[] rows(String where, String... columns) {
        try (Cursor c = resolver.query(LOG, columns, where, null, null)) {
            String[] values = new String[c.getCount() * columns.length];
            for (int i = 0; c.moveToNext(); i++) {
                for (int j = 0; j < columns.length; j++) values[i * columns.length + j] = c.getString(j);
            }
            return values;
        }
    }

    /**
     * join waits until the thread has died, and the uncaught handler runs on that thread before it
     * ends, so the handler has run before the asserts.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new RuntimeException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void crashSavesOneRowPerTenSecondsAndHandsEachOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before init so that the SDK's handler finds this one and hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        BaseExternal.init(RuntimeEnvironment.getApplication(), () -> USER_CODE);
        // Clears crash rows left by earlier runs so the row check below sees only this test's.
        resolver.delete(LOG, "errorType=2", null);
        crash("boom");
        crash("again");
        // Both crashes reach the previous handler, yet the four values below make exactly one
        // stored row, for "boom"; the second crash is not stored.
        assertEquals(2, handedOn.size());
        // The userId is USER_CODE from SdkTest, and businessName holds the exception message.
        assertArrayEquals(new String[]{"boom", "u100", "1001", "2"},
                rows("errorType=2", "businessName", "userId", "productId", "channelId"));
        // systemError keeps the stack trace with a newline before each line.
        assertTrue(rows("errorType=2", "systemError")[0].contains("\njava.lang.RuntimeException: boom\nat "));
    }

    @Test
    public void providerCrudAndUnknownUri() {
        ContentValues values = LogModel.createFunctionLogModel("/a.png", "biz", "err").getContentValues();
        Uri row = resolver.insert(LOG, values);
        String id = row.getLastPathSegment();
        // The new row's URI is the table URI plus the row id.
        assertEquals(LOG + "/" + id, row.toString());
        assertArrayEquals(new String[]{"biz", "/a.png"}, rows("_id=" + id, "businessName", "fileUrl"));

        ContentValues remark = new ContentValues();
        remark.put("remark", "seen");
        // update and delete return the number of rows they touched, here 1 for the single matching
        // id.
        assertEquals(1, resolver.update(LOG, remark, "_id=?", new String[]{id}));
        assertArrayEquals(new String[]{"seen"}, rows("_id=" + id, "remark"));
        assertEquals(1, resolver.delete(LOG, "_id=?", new String[]{id}));
        assertEquals(0, rows("_id=" + id, "_id").length);

        Uri other = Uri.parse("content://" + AUTHORITY + "/other");
        // Any path other than tableLog is refused with IllegalArgumentException by each of the
        // four operations.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, values));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, remark, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    }

    @Test
    public void applyBatchCommitsOrRollsBackWhole() throws Exception {
        ArrayList<ContentProviderOperation> ok = new ArrayList<>();
        ok.add(ContentProviderOperation.newInsert(LOG).withValue("businessName", "b1").build());
        ok.add(ContentProviderOperation.newUpdate(LOG).withValue("remark", "r")
                .withSelection("businessName='b1'", null).withExpectedCount(1).build());
        // The update expects exactly one match, which the insert just before it supplies.
        assertEquals(2, resolver.applyBatch(AUTHORITY, ok).length);
        assertArrayEquals(new String[]{"r"}, rows("businessName='b1'", "remark"));

        ArrayList<ContentProviderOperation> bad = new ArrayList<>();
        bad.add(ContentProviderOperation.newInsert(LOG).withValue("businessName", "b2").build());
        // Only b1 matches, so the expected count of 2 fails the batch; the b2 insert is undone and
        // b1 stays untouched.
        bad.add(ContentProviderOperation.newDelete(LOG).withSelection("businessName='b1'", null)
                .withExpectedCount(2).build());
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(AUTHORITY, bad));
        assertEquals(0, rows("businessName='b2'", "_id").length);
        assertArrayEquals(new String[]{"r"}, rows("businessName='b1'", "remark"));
    }

    @Test
    public void netAndFunctionRecordsCarryTheirArguments() {
        LogModel net = LogModel.createNetLogModel("http://h/x", "{}", "timeout");
        assertEquals(LogModel.ERROR_TYPE_NET, net.errorType);
        // A network record uses the url as businessName and joins the url, params and error into
        // systemError; fileUrl stays empty.
        assertEquals("http://h/x", net.businessName);
        assertEquals("requestUrl:http://h/x\nrequestParams:{}\nerror:timeout", net.systemError);
        assertEquals("u100|1001|2|", net.userId + "|" + net.productId + "|" + net.channelId + "|" + net.fileUrl);

        LogModel function = LogModel.createFunctionLogModel("/a.png", "biz", null);
        assertEquals(LogModel.ERROR_TYPE_FUNC, function.errorType);
        // A null error turns into an empty systemError.
        assertEquals("biz|/a.png||u100", function.businessName + "|" + function.fileUrl + "|"
                + function.systemError + "|" + function.userId);
        // createTime is a yyyy-MM-dd HH:mm:ss timestamp.
        assertTrue(function.createTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
