/*
 * Routes string-coded requests from a host to network work, either blocking in syncObtain or
 * callback-driven in asyncObtain. Each branch casts request.requestParams to the type its code
 * expects, builds a call through Net or NetApi, and wraps the outcome in a Response. The "init"
 * code stores the application context in the static mContext and initializes YyLog, though nothing
 * in the shown branches checks that it ran first. API branches read a JSON envelope in which
 * msgCode 0 means success, and report failures as ApiRespons values with code -1. Unknown codes
 * give null from syncObtain and no callback from asyncObtain.
 */
package com.bridanix.library.network;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.external.BaseInter;
import com.bridanix.library.base.external.ObtainCallback;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.log.YyLog;
import com.bridanix.library.base.net.api.ApiModel;
import com.bridanix.library.base.net.api.ApiRespons;
import com.bridanix.library.base.net.api.NetCache;
import com.bridanix.library.base.net.api2.ApiModel2;
import com.bridanix.library.network.http.Net;
import com.bridanix.library.network.http.NetApi;
import com.bridanix.library.network.http.NetCallback;
import com.bridanix.library.network.http.NetCallbackDown;
import com.bridanix.library.network.http.NetSyncRequest;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义接口类 跟宿主功能通信
 */
public class YyInter extends BaseInter {

    /**
     * Static, so every YyInter instance shares it; only the "init" branch sets it, and it stays
     * null until then.
     */
    public static Context mContext;
    /**
     * Runs the operation named by request.methodCode on the calling thread and returns its
     * Response. "init" and any code without a case reach the final return null. A
     * ClassCastException from a requestParams value of the wrong type is not caught and propagates
     * to the caller.
     */
    @Override
    protected Response syncObtain(Request request) throws Exception {
        switch (request.methodCode){

            // Uploads synchronously: the file at params "file" goes to params "url" with a
            // "fileType" form field, and the raw body is returned.
            case "asyncUpload":{
                HashMap<String,Object> params = (HashMap<String, Object>) request.requestParams;
                NetSyncRequest netSyncRequest = Net.file((String) params.get("url"))
                        .addFile(new File((String) params.get("file")))
                        .add("fileType", params.get("fileType"))
                        .sync();
                // netSyncRequest.data is returned as is, and no success flag is checked first.
                return Response.newInstance(netSyncRequest.data);
            }

            // requestParams must be a fastjson JSONObject. The config goes to YyLog.init together
            // with the application context and this class.
            case "init":{
                JSONObject config = (JSONObject) request.requestParams;
                YyLog.init(request.applicationWeakReference.get(),YyInter.this.getClass(),config);
                // The weak reference is read a second time here. From this point mContext holds a
                // strong reference to the application object.
                mContext = request.applicationWeakReference.get();
                YyLog.e("network init success");
                // break leads to the final return null, so callers get no Response for init.
                break;
            }

            case "syncDownload":
            {
                HashMap<String,Object> params = (HashMap<String, Object>) request.requestParams;
                // Blocks until the download finishes and returns netSyncRequest.successPath in a
                // Bundle under "paths".
                NetSyncRequest netSyncRequest = Net.downLoad().addPath(params).sync();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("paths",netSyncRequest.successPath);
                return Response.newInstance(bundle);
            }

            // Form upload in which the key, policy, access key id and signature arrive as
            // ready-made strings. This code only forwards them as form fields and computes no
            // signature.
            case "uploadAli":{
                HashMap<String, String> strMap = (HashMap<String, String>) request.requestParams;
                String url = strMap.get("url");
                String ossFile = strMap.get("filePath");
                String objectKey = strMap.get("key");
                String policy = strMap.get("policy");
                String aliAccessKeyID = strMap.get("accessKeyId");
                String signature = strMap.get("signature");

                // Content-Disposition uses the full local path. For example, "/sdcard/a.jpg" gives
                // "attachment;filename=/sdcard/a.jpg".
                NetSyncRequest netSyncRequest = Net.file(url)
                        .addFile(new File(ossFile))
                        .add("key",objectKey)
                        .add("Content-Disposition","attachment;filename=" + ossFile)
                        .add("OSSAccessKeyId",aliAccessKeyID)
                        .add("policy",policy)
                        .add("Signature",signature)
                        .sync();
                // The result joins url and key with no separator, so "base/" and "img/a.jpg" give
                // "base/img/a.jpg".
                if(netSyncRequest.isSuccess){
                    return Response.newInstance(url + objectKey);
                }
                // Failure is reported as an empty string, not an ApiRespons error.
                return Response.newInstance("");
            }

            // Posts the "data" entry as JSON array text. When "data" is absent or does not convert
            // to an array, the body stays "" and the POST is still sent.
            case "httpPost":{
                HashMap<String,Object> map = (HashMap<String, Object>) request.requestParams;
                String url = (String) map.get("url");
                String body = "";
                if(map.get("data") != null){
                    // The whole map is wrapped so that fastjson's getJSONArray can convert the
                    // "data" value into a JSONArray.
                    JSONObject jsonObject = new JSONObject(map);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if(jsonArray!= null){
                        body = jsonArray.toString();
                    }
                }


                NetSyncRequest netSyncRequest = Net.post(url).setJsonData(body).sync();
                return Response.newInstance(netSyncRequest.data);
            }

            // The base URL comes from NetCache using apiModel.apiType, and the body comes from
            // apiModel.params. Unlike the async branch, no timeouts are taken from the model here.
            case "httpApi":{
                ApiModel apiModel = (ApiModel) request.requestParams;
                if(apiModel == null){
                    // A null model gives an error ApiRespons with code -1 instead of an exception.
                    return Response.newInstance(ApiRespons.value(-1,"apiModel is null"));
                }

                NetSyncRequest netSyncRequest = NetApi.api(apiModel)
                        .setUrl(NetCache.getUrl(apiModel.apiType))
                        .addData(apiModel.params)
                        .sync();
                String httpResultData = netSyncRequest.data;
                try {
                    // A body that cannot be read as a JSON object ends up in the catch below,
                    // which returns code -1 with e.getMessage().
                    JSONObject jsonData = JSON.parseObject(httpResultData);
                    // getIntValue returns 0 when "msgCode" is absent, so an envelope without it
                    // counts as success. For example, {"msgCode":0,"data":{"id":1}} returns the
                    // data text {"id":1}, the full body and 200. {"msgCode":5,"message":"x"}
                    // returns -1 with "x".
                    int msgCode = jsonData.getIntValue("msgCode");
                    String message = jsonData.getString("message");
                    // getString gives "data" as JSON text even when it is an object or an array,
                    // so callers get a string to parse themselves.
                    String dataInternal = jsonData.getString("data");
                    //msgCode为0时 直接返回data字段里面的内容给外部使用
                    if(msgCode == 0){
                        return Response.newInstance(ApiRespons.value(dataInternal,httpResultData,200));
                    }else{
                        //状态码非0 返回错误信息
                        return Response.newInstance(ApiRespons.value(-1,message));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    //解析错误 返回错误信息给宿主
                    return  Response.newInstance(ApiRespons.value(-1,e.getMessage()));
                }
            }


            // Handles the envelope the same way as httpApi, but the URL is
            // NetCache.getUrl(apiModel2.type) plus a query string built from queryParams.
            case "httpApi2":{

                ApiModel2 apiModel2 = (ApiModel2) request.requestParams;
                if(apiModel2 == null){
                    return Response.newInstance(ApiRespons.value(-1,"apiModel is null"));
                }

                // Builds base + "?" + key=value pairs joined by "&". For example, {a=1, b=2} gives
                // base + "?a=1&b=2". Pair order follows the map's iteration order, and values are
                // appended URL-encoded from String.valueOf, so a null value becomes the text "null".
                StringBuilder url = new StringBuilder(NetCache.getUrl(apiModel2.type));

                if(apiModel2.queryParams != null && !apiModel2.queryParams.isEmpty()){

                    url.append("?");
                    for(Map.Entry<String,Object> entry :apiModel2.queryParams.entrySet()){

                        // Keys are appended exactly as given. Only the values pass through
                        // URLEncoder.
                        url.append(entry.getKey());
                        url.append("=");
                        url.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        url.append("&");
                    }

                    // Drops the "&" left after the last pair; the non-empty check above makes sure
                    // one is there.
                    url.deleteCharAt(url.length() - 1);
                }

                NetSyncRequest netSyncRequest = NetApi.api(apiModel2)
                        .setUrl(url.toString())
                        .addData(apiModel2.params)
                        .sync();
                String httpResultData = netSyncRequest.data;
                try {
                    // The msgCode rules are the same as in httpApi, so a missing msgCode here also
                    // counts as success.
                    JSONObject jsonData = JSON.parseObject(httpResultData);
                    int msgCode = jsonData.getIntValue("msgCode");
                    String message = jsonData.getString("message");
                    String dataInternal = jsonData.getString("data");
                    //msgCode为0时 直接返回data字段里面的内容给外部使用
                    if(msgCode == 0){
                        return Response.newInstance(ApiRespons.value(dataInternal,httpResultData,200));
                    }else{
                        //状态码非0 返回错误信息
                        return Response.newInstance(ApiRespons.value(-1,message));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    //解析错误 返回错误信息给宿主
                    return  Response.newInstance(ApiRespons.value(-1,e.getMessage()));
                }
            }

            // Sends the raw "data" string through NetApi, selected by messageId, and returns the
            // response body unparsed.
            case "httpPlugin":{
                HashMap<String,String> map = (HashMap<String, String>) request.requestParams;
                String data = map.get("data");
                String messageId = map.get("messageId");
                NetSyncRequest netSyncRequest = NetApi.api(messageId).addData(data).sync();
                String httpData = netSyncRequest.data;
                return Response.newInstance(httpData);
            }



        }
        return null;
    }



    /**
     * Starts the operation named by methodCode and returns at once. Results reach the host only
     * through callback. Each callback call is wrapped in try/catch, so an exception thrown by the
     * host's callback is printed instead of reaching the network layer. Codes without a case never
     * call callback.
     */
    @Override
    public void asyncObtain(final Request request, final ObtainCallback callback) throws Exception {
        switch (request.methodCode){
            case "httpApi":
            {
                final ApiModel apiModel = (ApiModel) request.requestParams;
                if(apiModel == null){
                    Response response = Response.newInstance(ApiRespons.value(-1,"apiModel is null"));
                    try {
                        callback.callback(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Only this branch applies timeouts, passing read, write and connect values from
                // the model in that order.
                NetApi.api(apiModel)
                        .setUrl(NetCache.getUrl(apiModel.apiType))
                        .addData(apiModel.params)
                        .setTimeOut(apiModel.readTimeout,apiModel.writeTimeout,apiModel.connectTimeOut)
                        .async(new NetCallback<String>() {
                        @Override
                        public void onFail(int code, String msg,String exceptionMsg) {
                            // The failure code and exceptionMsg are dropped. Only msg reaches the
                            // host, paired with -1.
                            Response response = Response.newInstance(ApiRespons.value(-1,msg));
                            try {
                                callback.callback(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(String url, String data,String originData) {
                            // No msgCode check happens in this class on the async path. The data
                            // and originData given to the callback are passed through with status
                            // 200.
                            Response response = Response.newInstance(ApiRespons.value(data,originData,200));
                            try {
                                callback.callback(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                break;
            }

            case "httpApi2":{

                final ApiModel2 apiModel2 = (ApiModel2) request.requestParams;
                if(apiModel2 == null){
                    Response response = Response.newInstance(ApiRespons.value(-1,"apiModel is null"));
                    try {
                        callback.callback(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Builds the query string the same way as the synchronous httpApi2 branch: encoded
                // values, raw keys, and the trailing "&" removed.
                StringBuilder url = new StringBuilder(NetCache.getUrl(apiModel2.type));

                if(apiModel2.queryParams != null && !apiModel2.queryParams.isEmpty()){

                    url.append("?");
                    for(Map.Entry<String,Object> entry : apiModel2.queryParams.entrySet()){

                        url.append(entry.getKey());
                        url.append("=");
                        url.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        url.append("&");
                    }

                    url.deleteCharAt(url.length() - 1);
                }

                // This branch applies no timeouts from the model, unlike the async httpApi branch.
                NetApi.api(apiModel2)
                        .setUrl(url.toString())
                        .addData(apiModel2.params)
                        .async(new NetCallback<String>() {
                            @Override
                            public void onFail(int code, String msg,String exceptionMsg) {
                                Response response = Response.newInstance(ApiRespons.value(-1,msg));
                                try {
                                    callback.callback(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onSuccess(String url, String data,String originData) {
                                Response response = Response.newInstance(ApiRespons.value(data,originData,200));
                                try {
                                    callback.callback(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                break;
            }

            // Sends the same form fields as the synchronous uploadAli. On success it returns the
            // server's data and originData, not url plus key. On failure it returns -1 with msg,
            // not an empty string.
            case "uploadAli":{
                HashMap<String, String> strMap = (HashMap<String, String>) request.requestParams;
                String url = strMap.get("url");
                String ossFile = strMap.get("filePath");
                String objectKey = strMap.get("key");
                String policy = strMap.get("policy");
                String aliAccessKeyID = strMap.get("accessKeyId");
                String signature = strMap.get("signature");

                Net.file(url)
                        .addFile(new File(ossFile))
                        .add("key",objectKey)
                        .add("Content-Disposition","attachment;filename=" + ossFile)
                        .add("OSSAccessKeyId",aliAccessKeyID)
                        .add("policy",policy)
                        .add("Signature",signature)
                        .async(new NetCallback<String>() {
                            @Override
                            public void onFail(int code, String msg,String exceptionMsg) {
                                Response response = Response.newInstance(ApiRespons.value(-1,msg));
                                try {
                                    callback.callback(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onSuccess(String url, String data,String originData) {
                                Response response = Response.newInstance(ApiRespons.value(data,originData,200));
                                try {
                                    callback.callback(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                break;
            }

            // Builds the body the same way as the synchronous httpPost. The host receives plain
            // strings: the response body on success, or the literal "fail" on any failure.
            case "httpPost":{
                HashMap<String,Object> map = (HashMap<String, Object>) request.requestParams;
                String url = (String) map.get("url");
                String body = "";
                if(map.get("data") != null){
                    JSONObject jsonObject = new JSONObject(map);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if(jsonArray!= null){
                        body = jsonArray.toString();
                    }
                }


                Net.post(url).setJsonData(body).async(new NetCallback<String>() {
                    @Override
                    public void onSuccess(String url, String data,String originData) {
                        Response response = Response.newInstance(data);
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }

                    @Override
                    public void onFail(int code, String msg,String exceptionMsg) {
                        Response response = Response.newInstance("fail");
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }


            // Takes the same messageId and data inputs as the synchronous "httpPlugin" and
            // delivers either the body or "fail".
            case "httpApiPost":{
                HashMap<String,String> map = (HashMap<String, String>) request.requestParams;
                String data = map.get("data");
                String messageId = map.get("messageId");
                NetApi.api(messageId).addData(data).async(new NetCallback<String>() {
                    @Override
                    public void onFail(int code, String msg,String exceptionMsg) {
                        Response response = Response.newInstance("fail");
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(String url, String data,String originData) {
                        Response response = Response.newInstance(data);
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }


            // requestParams here is the URL string itself, not a map.
            case "httpGet":{
                Net.get((String) request.requestParams).async(new NetCallback<String>() {
                    @Override
                    public void onFail(int code, String msg,String exceptionMsg) {
                        Response response = Response.newInstance("fail");
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(String url, String data,String originData) {
                        Response response = Response.newInstance(data);
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }


            // The host tells events apart by the bundle's "code": 1 is progress, 2 means every
            // download ended (with "paths"), 3 is one file saved, and 4 is one file failed.
            case "asyncDownload":{
                HashMap<String,Object> params = (HashMap<String, Object>) request.requestParams;
                //进度回调复用同一个bundle和response
                final Bundle bundle = new Bundle();
                // Every progress event reuses this single Bundle and Response and overwrites its
                // keys, so a host that keeps the Response will see its values change later.
                final Response response = Response.newInstance(bundle);
                // The callback is attached before async() starts the transfer, so no event is sent
                // before a listener exists.
                Net.downLoad().addPath(params).setCallback(new NetCallbackDown() {
                    @Override
                    public void onComplete(ArrayList<String> result) {
                        // Completion, per-file success and per-file failure each get a new Bundle,
                        // which keeps them apart from the shared progress bundle.
                        Bundle resultBundle = new Bundle();
                        resultBundle.putInt("code",2);
                        resultBundle.putStringArrayList("paths",result);
                        Response resultResponse = Response.newInstance(resultBundle);
                        try {
                            callback.callback(resultResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onOneFail(String url, String savePath) {
                        Bundle resultBundle = new Bundle();
                        resultBundle.putInt("code",4);
                        // In this event "path" holds the source url. In the code 3 event, "path"
                        // holds the saved file path.
                        resultBundle.putString("path",url);
                        resultBundle.putString("savePath",savePath);
                        Response resultResponse = Response.newInstance(resultBundle);
                        try {
                            callback.callback(resultResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOneSuccess(String url, String savePath) {
                        Bundle resultBundle = new Bundle();
                        resultBundle.putInt("code",3);
                        resultBundle.putString("path",savePath);
                        Response resultResponse = Response.newInstance(resultBundle);
                        try {
                            callback.callback(resultResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOneProgress(String url, String savePath, long currentProgress, long maxProgress) {
                        // Progress values are copied in as given. For example, 512 of 2048 sets
                        // downloadLength to 512 and contentLength to 2048.
                        bundle.putString("path",url);
                        bundle.putString("savePath",savePath);
                        bundle.putLong("downloadLength",currentProgress);
                        bundle.putLong("contentLength",maxProgress);
                        bundle.putInt("code",1);
                        try {
                            callback.callback(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).async();

                break;
            }



        }

    }




}
