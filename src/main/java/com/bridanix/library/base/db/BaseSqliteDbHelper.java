/*
 * Opens the database file base_sqlite.db at version 1 through a process-wide singleton helper and
 * creates the log table when the file is first created. The provider obtains its writable database
 * from this helper.
 */
package com.bridanix.library.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

final class BaseSqliteDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "base_sqlite.db";

    private static final int DB_VERSION = 1;

    private static BaseSqliteDbHelper sHelper = null;

    private BaseSqliteDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized lazy creation, so concurrent callers get one shared helper; the context passed
     * on later calls is ignored.
     */
    public static synchronized BaseSqliteDbHelper get(Context context) {
        if (sHelper == null) {
            sHelper = new BaseSqliteDbHelper(context);
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableLog(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds CREATE TABLE tableLog with an autoincrement _id, INTEGER DEFAULT 0 for channelId,
     * productId and errorType, and TEXT for the remaining columns. The column order differs from
     * LogModel, but inserts name their columns, so order does not matter.
     */
    private void createTableLog(SQLiteDatabase db) {
        StringBuilder log = new StringBuilder();
        log.append("CREATE TABLE ");
        log.append(BaseGlobal.LOG.TABLE);
        log.append(" (");
        log.append(BaseColumns._ID);
        log.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        log.append(BaseGlobal.LOG.DEVICE_ID);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.CHANNEL_ID);
        log.append(" INTEGER DEFAULT 0,");

        log.append(BaseGlobal.LOG.PRODUCT_ID);
        log.append(" INTEGER DEFAULT 0,");

        log.append(BaseGlobal.LOG.ERROR_TYPE);
        log.append(" INTEGER DEFAULT 0,");

        log.append(BaseGlobal.LOG.USER_ID);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.BUSINESS_NAME);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.SYSTEM_ERROR);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.FILE_URL);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.WX_ERROR);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.NOW_PAGE);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.SCRIPT_VER);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.CREATE_TIME);
        log.append(" TEXT,");

        log.append(BaseGlobal.LOG.REMARK);
        // The last column has no trailing comma, so a new column added after it needs a comma
        // added here.
        log.append(" TEXT");

        log.append(");");
        db.execSQL(log.toString());
    }
}
