/*
 * Sends requests described by ApiModel to the network module through BaseExternal and turns each
 * returned ApiRespons into callbacks or return values. init asks for the URL configuration with
 * short timeouts, caches the reply through NetCache, posts device and app details, and only then
 * sets a lock-guarded flag that checkInit reads. ApiBuilder holds one model plus an optional
 * converter and sends it either asynchronously, routing the outcome to an ApiCallback, or
 * synchronously, returning the raw ApiRespons. File uploads take two requests: the upload handle
 * endpoint returns a JSON config, and for config type "1" its signed fields go to a second
 * network-module operation that sends the file.
 */
package com.bridanix.library.base.net.api;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.iml.Callback;
import com.bridanix.library.base.log.YyLog;
import com.bridanix.library.base.utils.BaseUtils;
import com.bridanix.library.base.utils.NetworkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 网络请求
 */
public class Api {

    /**
     * Starts the app's network setup; callback gets true only after the configuration reply has
     * been cached and the parameter upload has been queued, and gets false on any failure.
     */
    public static void init(final Callback<Boolean> callback) {
        final ApiModel apiModel = ApiModel.value("fizz", "/free/start/cnewurl", ApiType.INIT);
        // All three timeouts are set to 2, in whatever unit the network module reads them; models
        // from the other factories keep 0.
        apiModel.readTimeout = 2;
        apiModel.writeTimeout = 2;
        apiModel.connectTimeOut = 2;
        api(apiModel).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                // The flag is left as it was, so checkInit keeps returning false unless an earlier
                // init call succeeded.
                if (callback != null){
                    callback.callback(false);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                // The cached JSON is what NetCache.getUrl later parses for every type other than
                // INIT, including the ACTION request that postCommonParams sends next, so caching
                // has to come first.
                NetCache.cacheUrl(dataStr);//缓存
                postCommonParams();//参数上传
                if (callback != null){
                    callback.callback(true);
                }
                // The flag is set after callback(true) returns, so code that calls checkInit from
                // inside that callback still sees false.
                synchronized (lockObject){
                    initIsSuccess = true;
                }
            }
        });
    }

    /**
     * Guards initIsSuccess, which is written from the network callback and read by checkInit on
     * any thread.
     */
    private static final Object lockObject = new Object();
    private static boolean initIsSuccess;


    /**
     * 参数上传
     */
    public static void postCommonParams(){
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the fixed locale
        // keeps the timestamp layout independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Map<String,Object> map = new HashMap<>();
        map.put("type",0);
        map.put("brand", Build.BRAND);
        map.put("phoneModel", Build.MODEL);
        map.put("systemVer", Build.VERSION.RELEASE);
        map.put("productId",BaseExternal.getProductId());
        map.put("appVer",BaseUtils.getVersionCode());
        map.put("userId", BaseExternal.getUserInfoCallback().getUserCode());
        // userId and userCode both carry the same getUserCode() value.
        map.put("userCode",BaseExternal.getUserInfoCallback().getUserCode());
        map.put("wxVer", BaseUtils.getWechatVersion(YyInter.application));
        // pckAndVersion is serialized to JSON text, so scriptVer holds a nested JSON string rather
        // than an object.
        map.put("scriptVer",JSON.toJSONString(BaseExternal.pckAndVersion));
        map.put("createdAt",formatter.format(System.currentTimeMillis()));
        map.put("networkType", NetworkUtil.getNetworkType(YyInter.application));
        map.put("channelId",BaseExternal.getChannelId());
        map.put("smid",BaseUtils.getAndroidId(YyInter.application));
        JSONArray jsonArray = new JSONArray();
        // The one map is wrapped in a one-element JSON array, and that array's text becomes the
        // ACTION request's params.
        jsonArray.add(JSONObject.toJSON(map));

        final ApiModel apiModel = ApiModel.value("fizz", "/free/start/cnewurl", ApiType.ACTION,jsonArray.toJSONString());
        // Passing null makes this fire-and-forget: ApiBuilder null-checks the callback before each
        // call, so the outcome is dropped.
        api(apiModel).async(null);
    }

    /**
     * T is inferred at the call site and only matters when a converter is set.
     */
    public static <T> ApiBuilder<T> api(ApiModel apiModel) {
        return new ApiBuilder<>(apiModel);
    }

    public static class ApiBuilder<T> {

        private final ApiModel apiModel;
        /**
         * Set by async; it stays null for builders used only through sync.
         */
        private ApiCallback<T> apiCallback;
        /**
         * Optional; without it onSuccess receives null as its typed result and only the raw
         * strings.
         */
        private ApiConverter<T> apiConverter;

        ApiBuilder(ApiModel apiModel) {
            this.apiModel = apiModel;
        }

        public ApiBuilder<T> setApiConverter(ApiConverter<T> apiConverter){
            this.apiConverter = apiConverter;
            return this;
        }

        @SuppressWarnings("unchecked")
        public void async(final ApiCallback apiCallback){

            this.apiCallback = apiCallback;

            Request request = Request.newInstance("com.bridanix.library.network", "httpApi", apiModel);

            BaseExternal.asyncObtain(request,new Callback<Response>() {
                @Override
                public void callback(Response response) {
                    YyLog.e("threadName:"+Thread.currentThread().getName());
                    // The network module's httpApi operation must put an ApiRespons in data for
                    // this cast to hold.
                    ApiRespons apiRespons = (ApiRespons) response.data;
                    if (apiRespons == null){
                        YyLog.d("Api ===> apiRespons is null");
                        if (apiCallback != null){
                            apiCallback.onFail(-1,"apiResponse is null");
                        }
                        return;
                    }
                    if (apiRespons.code != 200){
                        if (ApiBuilder.this.apiCallback != null) {
                            ApiBuilder.this.apiCallback.onFail(apiRespons.code, apiRespons.message);
                        }
                    } else {
                        if (apiConverter != null){
                            try {
                                T result = apiConverter.converter(apiRespons.data);
                                if (ApiBuilder.this.apiCallback != null) {
                                    ApiBuilder.this.apiCallback.onSuccess(result, apiRespons.data,apiRespons.originalData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (ApiBuilder.this.apiCallback != null) {
                                    ApiBuilder.this.apiCallback.onFail(apiRespons.code,e.getMessage());
                                }
                            }
                        } else {
                            if (ApiBuilder.this.apiCallback != null) {
                                ApiBuilder.this.apiCallback.onSuccess(null, apiRespons.data,apiRespons.originalData);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Blocks the calling thread and ignores any converter or callback; returns null when
         * BaseExternal yields no Response, otherwise whatever ApiRespons it carried.
         */
        public ApiRespons sync(){
            Request request = Request.newInstance("com.bridanix.library.network", "httpApi", apiModel);
            Response response = BaseExternal.syncObtain(request);
            if (response == null){
                return null;
            }else{
                return (ApiRespons) response.data;
            }
        }
    }

    /*************************************************** 文件操作 ***********************************************/

    public interface UploadFileType{
        String APK = "apk";
        String TMP = "tmp";
        String TRAIN = "train";
        String PLUGIN = "plugin";

        String LOG = "applog";
        String TEMPLATE = "template";
        String WS = "weishang";
        String UWS = "noweishang";
        String WWW = "www";
    }

    /**
     * Blocking upload. Example: "/sdcard/x.png" sends fileName "<current millis>.png" and the size
     * as a decimal string; File.length() gives 0 for a missing file, so that request still goes
     * out. Every failure returns code -1 with a message instead of throwing, apart from errors
     * raised while parsing the config.
     */
    public static ApiRespons syncUploadFile(String filePath,String fileType){
        if (TextUtils.isEmpty(filePath)){
            return ApiRespons.value(-1,"filePath is null");
        }

        // The suffix keeps the dot and only the last one of the file name. "a.tar.gz" gives ".gz",
        // so fileName becomes the current millis + ".gz"; a name without a dot gives no suffix.
        String fileName = new File(filePath).getName();
        int dot = fileName.lastIndexOf(".");
        String imgSuffix = dot < 0 ? "" : fileName.substring(dot);
        //1.根据文件后缀，获取文件上传地址。
        ApiRespons fileHandleResponse = api(ApiModel.value("fizz",
                "/free/upload/filehandle",
                ApiType.UPLOAD,
                JSON.toJSONString(
                        new HashMap<String, Object>() {{
                            put("fileName", System.currentTimeMillis() + imgSuffix);//文件名
                            put("size", "" + new File(filePath).length());//文件大小
                            put("fileType", fileType);
                        }}

                )))
                .sync();

        // Only the presence of data decides whether to go on; the handle reply's code is not
        // looked at here.
        String uploadConfig = fileHandleResponse == null ? null : fileHandleResponse.data;
        if (TextUtils.isEmpty(uploadConfig)){
            return ApiRespons.value(-1,"upload response is null");
        }


        // Text that is not valid JSON makes the parser throw, and the exception reaches the
        // caller.
        final JSONObject jsonObject = JSON.parseObject(uploadConfig);
        String uploadType = jsonObject.getString("type");
        // Only type "1" is handled; any other value, including a missing type, returns -1.
        if (TextUtils.equals(uploadType, "1")) {
            final String accessKeyId = jsonObject.getString("accessKeyId");
            final String url = jsonObject.getString("uploadUrl");
            final String signature = jsonObject.getString("signaturecom");
            final String encodePolicy = jsonObject.getString("encodePolicy");
            final String key = jsonObject.getString("key");
            final String imgUrl = jsonObject.getString("imageUrl");

            // The upload operation gets the target URL, local path, object key, encoded policy,
            // access key id and signature read from the config.
            Map<String,Object> params = new HashMap<>();
            params.put("url",url);
            params.put("filePath",filePath);
            params.put("key",key);
            params.put("policy",encodePolicy);
            params.put("accessKeyId",accessKeyId);
            params.put("signature",signature);

            final Response response = BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.network","uploadAli",params));
            // data is cast to String, so success needs a non-empty string reply from the upload
            // operation.
            if (response != null && !TextUtils.isEmpty((String) response.data)) {
                YyLog.e("response data1:" + response.data);
                YyLog.e("response data2:" + imgUrl);
                // Success pairs the config's imageUrl with the upload reply text and code 200.
                return ApiRespons.value(imgUrl,response.data.toString(),200);
            }else{
                return ApiRespons.value(-1,"上传失败");
            }
        }else{
            return ApiRespons.value(-1,"未适配上传文件");
        }
    }

    /**
     * Asynchronous form of syncUploadFile with the same two requests; results arrive through
     * callback, which is called directly, not null-checked.
     */
    public static void asyncUploadFile(String filePath,String fileType,Callback<ApiRespons> callback){
        if (TextUtils.isEmpty(filePath)){
            callback.callback(ApiRespons.value(-1,"filePath is null"));
            return;
        }

        String fileName = new File(filePath).getName();
        int dot = fileName.lastIndexOf(".");
        String imgSuffix = dot < 0 ? "" : fileName.substring(dot);
        //1.根据文件后缀，获取文件上传地址。
        api(ApiModel.value("fizz",
                "/free/upload/filehandle",
                ApiType.UPLOAD,
                JSON.toJSONString(
                        new HashMap<String, Object>() {{
                            put("fileName", System.currentTimeMillis() + imgSuffix);//文件名
                            put("size", "" + new File(filePath).length());//文件大小
                            put("fileType", fileType);
                        }}

                )))
                .async(new ApiCallback<String>() {
                    @Override
                    public void onFail(int code, String message) {
                        // The server's code and message are replaced by -1 and a fixed text.
                        callback.callback(ApiRespons.value(-1,"upload response is null"));
                    }

                    @Override
                    public void onSuccess(String data, String dataStr, String originalData) {

                        // The config is in dataStr, not data, because no converter is set and data
                        // is null. A success without data fails like the sync flow.
                        if (TextUtils.isEmpty(dataStr)){
                            callback.callback(ApiRespons.value(-1,"upload response is null"));
                            return;
                        }
                        // Unlike the converter path in ApiBuilder, a parse error here is not
                        // caught by the builder and propagates from onSuccess.
                        final JSONObject jsonObject = JSON.parseObject(dataStr);
                        String uploadType = jsonObject.getString("type");
                        if (TextUtils.equals(uploadType, "1")) {
                            final String accessKeyId = jsonObject.getString("accessKeyId");
                            final String url = jsonObject.getString("uploadUrl");
                            final String signature = jsonObject.getString("signaturecom");
                            final String encodePolicy = jsonObject.getString("encodePolicy");
                            final String key = jsonObject.getString("key");
                            final String imgUrl = jsonObject.getString("imageUrl");

                            Map<String,Object> params = new HashMap<>();
                            params.put("url",url);
                            params.put("filePath",filePath);
                            params.put("key",key);
                            params.put("policy",encodePolicy);
                            params.put("accessKeyId",accessKeyId);
                            params.put("signature",signature);

                            BaseExternal.asyncObtain(Request.newInstance("com.bridanix.library.network","uploadAli",params), new Callback<Response>() {
                                @Override
                                public void callback(Response response) {
                                    // Here any non-null data counts as success, including an empty
                                    // string, and it is turned to text with toString.
                                    if (response != null && response.data != null) {
                                        YyLog.e("response data1:" + response.data);
                                        YyLog.e("response data2:" + imgUrl);
                                        callback.callback(ApiRespons.value(imgUrl,response.data.toString(),200));
                                    }else{
                                        callback.callback(ApiRespons.value(-1,"上传失败"));
                                    }
                                }
                            });
                        }else{
                            callback.callback(ApiRespons.value(-1,"未适配上传文件"));
                        }
                    }
                });
    }


    /**
     * True only after some init call has reached its success callback.
     */
    public static boolean checkInit(){
        synchronized (lockObject){
            return initIsSuccess;
        }
    }

}
