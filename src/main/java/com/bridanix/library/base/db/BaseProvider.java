/*
 * Exposes the single log table of an SQLite database through a content provider. onCreate opens
 * one writable database and registers the log table path under the package-specific authority.
 * Query, insert, update and delete each accept only that path and throw IllegalArgumentException
 * for any other URI. Insert, update and delete notify observers through the content resolver when
 * they change rows, and applyBatch runs a whole batch in one transaction.
 */
package com.bridanix.library.base.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseProvider extends ContentProvider {

    private static final int CODE_LOG = 1;

    /**
     * The matcher starts empty in the static block and gets the log path only in initialize,
     * because the authority needs a Context; before onCreate succeeds, every URI matches NO_MATCH.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Maps each column name to itself; the query builder uses it to limit which columns a caller
     * may request.
     */
    private static final HashMap<String, String> sLogProjectionMap;

    private ContentResolver mResolver;
    private SQLiteDatabase mDb;

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Any exception during setup, such as a failure to open the database, makes the provider
        // report failure instead of propagating.
        try {
            return initialize();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean initialize() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        mResolver = context.getContentResolver();
        // One writable database from the singleton helper, kept for the provider's lifetime and
        // used by every operation below.
        mDb = BaseSqliteDbHelper.get(context).getWritableDatabase();
        sUriMatcher.addURI(BaseGlobal.getAuthority(context), BaseGlobal.Table.TABLE_LOG, CODE_LOG);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case CODE_LOG:
                qb.setTables(BaseGlobal.LOG.TABLE);
                qb.setProjectionMap(sLogProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // There is no grouping; for example, query(LOG.getContentUri(), null, null, null, null)
        // returns every mapped column of every row.
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != CODE_LOG) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // SQLite's insert returns -1 on failure, so a row URI is only built for a positive id; id
        // 5 gives .../tableLog/5, and observers of that row are notified. Otherwise null is
        // returned.
        long rowId = mDb.insert(BaseGlobal.LOG.TABLE, null, values);
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            mResolver.notifyChange(rowUri, null);
            return rowUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        if (sUriMatcher.match(uri) != CODE_LOG) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // A null where clause deletes all rows; observers are notified only if at least one row
        // went.
        count = mDb.delete(BaseGlobal.LOG.TABLE, where, whereArgs);
        if (count > 0) {
            mResolver.notifyChange(uri, null);
        }
        return count;
    }


    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (sUriMatcher.match(uri) != CODE_LOG) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        int count = mDb.update(BaseGlobal.LOG.TABLE, values, where, whereArgs);
        if (count > 0) {
            mResolver.notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All-or-nothing batches: if any operation throws, setTransactionSuccessful is skipped and
        // endTransaction rolls every change back.
        mDb.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return result;
        } finally {
            mDb.endTransaction();
        }
    }


    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sLogProjectionMap = new HashMap<String, String>();
        sLogProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sLogProjectionMap.put(BaseGlobal.LOG.DEVICE_ID, BaseGlobal.LOG.DEVICE_ID);
        sLogProjectionMap.put(BaseGlobal.LOG.CHANNEL_ID, BaseGlobal.LOG.CHANNEL_ID);
        sLogProjectionMap.put(BaseGlobal.LOG.PRODUCT_ID, BaseGlobal.LOG.PRODUCT_ID);
        sLogProjectionMap.put(BaseGlobal.LOG.USER_ID, BaseGlobal.LOG.USER_ID);
        sLogProjectionMap.put(BaseGlobal.LOG.ERROR_TYPE, BaseGlobal.LOG.ERROR_TYPE);
        sLogProjectionMap.put(BaseGlobal.LOG.BUSINESS_NAME, BaseGlobal.LOG.BUSINESS_NAME);
        sLogProjectionMap.put(BaseGlobal.LOG.SYSTEM_ERROR, BaseGlobal.LOG.SYSTEM_ERROR);
        sLogProjectionMap.put(BaseGlobal.LOG.FILE_URL, BaseGlobal.LOG.FILE_URL);
        sLogProjectionMap.put(BaseGlobal.LOG.WX_ERROR, BaseGlobal.LOG.WX_ERROR);
        sLogProjectionMap.put(BaseGlobal.LOG.NOW_PAGE, BaseGlobal.LOG.NOW_PAGE);
        sLogProjectionMap.put(BaseGlobal.LOG.SCRIPT_VER, BaseGlobal.LOG.SCRIPT_VER);
        sLogProjectionMap.put(BaseGlobal.LOG.CREATE_TIME, BaseGlobal.LOG.CREATE_TIME);
        sLogProjectionMap.put(BaseGlobal.LOG.REMARK, BaseGlobal.LOG.REMARK);
    }

}
