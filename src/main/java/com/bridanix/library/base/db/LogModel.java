/*
 * Builds log records for function errors, crashes and network errors. Each builder fills device,
 * channel, product and user identifiers from BaseExternal and BaseUtils, sets a type code, error
 * text and a timestamp, and fills the unused text fields with empty strings. getContentValues
 * turns a record into a row for the provider's log table. The id field is set by neither the
 * builders nor getContentValues; the table assigns it.
 */
package com.bridanix.library.base.db;

import android.content.ContentValues;

import com.alibaba.fastjson.JSON;
import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.utils.BaseUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("all")
public class LogModel implements Serializable {

    /**
     * Codes stored in the errorType column: 1 function, 2 crash, 3 network.
     */
    public static final int ERROR_TYPE_FUNC = 1;
    public static final int ERROR_TYPE_CRASH = 2;
    public static final int ERROR_TYPE_NET = 3;

    public int id;
    public String deviceId;
    public int channelId;
    public int productId;
    public String userId;
    public int errorType;
    public String businessName;
    public String systemError;
    public String fileUrl;
    public String wxError;
    public String nowPage;
    public String scriptVer;
    public String createTime;
    public String remark;

    /**
     * Builds a network error log record.
     */
    public static LogModel createNetLogModel(String requestUrl, String requestParams, String error) {
        String code = BaseExternal.getUserInfoCallback().getUserCode();
        // A formatter is created per call, so concurrent callers never share a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        LogModel model = new LogModel();

        model.deviceId = BaseUtils.getAndroidId(YyInter.application);
        model.channelId = BaseExternal.getChannelId();
        model.productId = BaseExternal.getProductId();
        model.userId = BaseUtils.getNoNullString(code);
        model.errorType = ERROR_TYPE_NET;
        model.businessName = BaseUtils.getNoNullString(requestUrl);
        // Raw values are joined, so a null shows as "null"; for example, url "/a", params "x=1"
        // and error "timeout" give "requestUrl:/a\nrequestParams:x=1\nerror:timeout".
        model.systemError = "requestUrl:" + requestUrl + "\nrequestParams:" + requestParams + "\nerror:" + error;
        model.fileUrl = "";
        model.wxError = "";
        model.nowPage = "";
        // scriptVer holds BaseExternal.pckAndVersion serialized to a JSON string by fastjson.
        model.scriptVer = JSON.toJSONString(BaseExternal.pckAndVersion);
        // A long millisecond value is accepted by format(Object) and written in the yyyy-MM-dd
        // HH:mm:ss pattern.
        model.createTime = format.format(System.currentTimeMillis());
        model.remark = "";

        return model;
    }

    /**
     * Builds a crash log record.
     */
    public static LogModel createCrashLogModel(Throwable e) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String errorMsg;
        // The report is a timestamp line, a line from e.toString(), then one "at
        // Class.method(File:line)" line per stack frame, so one frame gives three lines; causes of
        // e are not included.
        try {
            String time = format.format(new Date());
            StringBuilder builder = new StringBuilder(time);
            builder.append("\n").append(e.toString()).append("\n");
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                builder.append("at ").append(stackTraceElement.getClassName()).append(".")
                        .append(stackTraceElement.getMethodName()).append("(")
                        .append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber())
                        .append(")\n");
            }
            errorMsg = builder.toString();
        } catch (Exception e2) {
            errorMsg = "";
        }

        String code = BaseExternal.getUserInfoCallback().getUserCode();

        LogModel model = new LogModel();
        model.deviceId = BaseUtils.getAndroidId(YyInter.application);
        model.channelId = BaseExternal.getChannelId();
        model.productId = BaseExternal.getProductId();
        model.userId = BaseUtils.getNoNullString(code);
        model.errorType = ERROR_TYPE_CRASH;
        // The exception message becomes the business name of a crash record.
        model.businessName = BaseUtils.getNoNullString(e.getMessage());
        model.systemError = BaseUtils.getNoNullString(errorMsg);
        model.fileUrl = "";
        model.wxError = "";
        model.nowPage = "";
        model.scriptVer = JSON.toJSONString(BaseExternal.pckAndVersion);
        model.createTime = format.format(System.currentTimeMillis());
        model.remark = "";

        return model;
    }

    /**
     * Builds a function error log record.
     */
    public static LogModel createFunctionLogModel(String filePath, String businessName, String systemError) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        LogModel model = new LogModel();

        model.deviceId = BaseUtils.getAndroidId(YyInter.application);
        model.channelId = BaseExternal.getChannelId();
        model.productId = BaseExternal.getProductId();
        model.userId = BaseUtils.getNoNullString(BaseExternal.getUserInfoCallback().getUserCode());
        model.errorType = ERROR_TYPE_FUNC;
        model.businessName = BaseUtils.getNoNullString(businessName);
        model.systemError = BaseUtils.getNoNullString(systemError);
        // Only function records carry a file path; the other builders leave fileUrl empty.
        model.fileUrl = BaseUtils.getNoNullString(filePath);
        model.wxError = "";
        model.nowPage = "";
        model.scriptVer = JSON.toJSONString(BaseExternal.pckAndVersion);
        model.createTime = format.format(System.currentTimeMillis());
        model.remark = "";

        return model;
    }

    /**
     * Puts every column except _id, so each insert gets a new autoincrement id; the keys come from
     * BaseGlobal.LOG and so match the columns the helper creates.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(BaseGlobal.LOG.DEVICE_ID, deviceId);
        values.put(BaseGlobal.LOG.PRODUCT_ID, productId);
        values.put(BaseGlobal.LOG.CHANNEL_ID, channelId);
        values.put(BaseGlobal.LOG.USER_ID, userId);
        values.put(BaseGlobal.LOG.ERROR_TYPE, errorType);
        values.put(BaseGlobal.LOG.BUSINESS_NAME, businessName);
        values.put(BaseGlobal.LOG.SYSTEM_ERROR, systemError);
        values.put(BaseGlobal.LOG.FILE_URL, fileUrl);
        values.put(BaseGlobal.LOG.WX_ERROR, wxError);
        values.put(BaseGlobal.LOG.NOW_PAGE, nowPage);
        values.put(BaseGlobal.LOG.SCRIPT_VER, scriptVer);
        values.put(BaseGlobal.LOG.CREATE_TIME, createTime);
        values.put(BaseGlobal.LOG.REMARK, remark);
        return values;
    }
}
