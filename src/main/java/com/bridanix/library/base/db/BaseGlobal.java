/*
 * Defines the content provider authority, the log table name and its column names; the provider,
 * the database helper and the log record class all read these constants, so they address the same
 * table and columns.
 */
package com.bridanix.library.base.db;

import android.content.Context;
import android.net.Uri;

import com.bridanix.library.base.YyInter;

public final class BaseGlobal {

    /**
     * The authority is the host package name plus ".baseProvider", so it differs per app; the
     * provider registers its URI pattern with this same value, so URIs built here match it.
     */
    static String getAuthority(Context context) {
        return context.getPackageName() + ".baseProvider";
    }

    static final class Table {
        static final String TABLE_LOG = "tableLog";
    }

    public static final class LOG {
        static final String TABLE = Table.TABLE_LOG;

        static final String DEVICE_ID = "deviceId";
        static final String PRODUCT_ID = "productId";
        static final String CHANNEL_ID = "channelId";
        static final String USER_ID = "userId";
        static final String ERROR_TYPE = "errorType";
        static final String BUSINESS_NAME = "businessName";
        static final String SYSTEM_ERROR = "systemError";
        static final String FILE_URL = "fileUrl";
        static final String WX_ERROR = "wxError";
        static final String NOW_PAGE = "nowPage";
        static final String SCRIPT_VER = "scriptVer";
        static final String CREATE_TIME = "createdTime";
        static final String REMARK = "remark";

        public static Uri getContentUri() {
            return Uri.parse("content://" + getAuthority(YyInter.application) + "/" + TABLE);
        }
    }
}
