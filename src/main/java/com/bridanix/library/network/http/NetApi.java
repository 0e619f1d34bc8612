package com.bridanix.library.network.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.net.api.ApiModel;
import com.bridanix.library.base.net.api.ApiType;
import com.bridanix.library.base.net.api.NetCache;
import com.bridanix.library.base.net.api2.ApiModel2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * JSON POST to the SDK's backend, whose replies are {"msgCode": int, "message": String, "data": any}.
 */
public class NetApi {
    private String url;
    private final String path;
    private final boolean withMessageId;
    private final String messageId;
    private String data = "";
    private int readTimeout;
    private int writeTimeout;
    private int connectTimeout;

    private NetApi(String url, String path, boolean withMessageId, String messageId) {
        this.url = url;
        this.path = path;
        this.withMessageId = withMessageId;
        this.messageId = messageId;
    }

    /**
     * Posts to the url set by setUrl + "/" + code + operate.
     */
    public static NetApi api(ApiModel model) {
        return new NetApi(null, "/" + model.code + model.operate, false, null);
    }

    /**
     * Posts to the url set by setUrl, as given.
     */
    public static NetApi api(ApiModel2 model) {
        return new NetApi(null, "", false, null);
    }

    /**
     * Posts {"messageId": messageId, "data": data} to the DEFAULT url of NetCache.
     */
    public static NetApi api(String messageId) {
        return new NetApi(NetCache.getUrl(ApiType.DEFAULT), "", true, messageId);
    }

    public NetApi setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The JSON body of the model forms, or the "data" text of the messageId form; null counts as "".
     */
    public NetApi addData(String data) {
        this.data = data == null ? "" : data;
        return this;
    }

    /**
     * Timeouts in seconds; 0 keeps OkHttp's default.
     */
    public NetApi setTimeOut(int read, int write, int connect) {
        this.readTimeout = read;
        this.writeTimeout = write;
        this.connectTimeout = connect;
        return this;
    }

    /**
     * Posts blocking; the answer is left unparsed.
     */
    public NetSyncRequest sync() {
        return Net.execute(client(), url + path, body());
    }

    /**
     * Posts on OkHttp's threads; a msgCode other than 0 or a body that is not a JSON object gives
     * onFail, else onSuccess(url, the "data" field as text, the raw body).
     */
    public void async(final NetCallback<String> callback) {
        Net.enqueue(client(), url + path, body(), new NetCallback<String>() {
            @Override
            public void onFail(int code, String msg, String exceptionMsg) {
                callback.onFail(code, msg, exceptionMsg);
            }

            @Override
            public void onSuccess(String url, String data, String originData) {
                JSONObject json;
                int msgCode;
                try {
                    json = JSON.parseObject(originData);
                    msgCode = json == null ? 0 : json.getIntValue("msgCode");
                } catch (RuntimeException e) {
                    callback.onFail(-1, Net.message(e), e.toString());
                    return;
                }
                if (json == null) {
                    callback.onFail(-1, "the answer is not a JSON object", null);
                    return;
                }
                if (msgCode != 0) {
                    callback.onFail(msgCode, json.getString("message"), null);
                    return;
                }
                callback.onSuccess(url, json.getString("data"), originData);
            }
        });
    }

    private RequestBody body() {
        String text = data;
        if (withMessageId) {
            JSONObject json = new JSONObject(true);
            json.put("messageId", messageId);
            json.put("data", data);
            text = json.toJSONString();
        }
        return RequestBody.create(text, Net.JSON_TYPE);
    }

    private OkHttpClient client() {
        if (readTimeout <= 0 && writeTimeout <= 0 && connectTimeout <= 0) {
            return Net.CLIENT;
        }
        OkHttpClient.Builder builder = Net.CLIENT.newBuilder();
        if (readTimeout > 0) {
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        }
        if (writeTimeout > 0) {
            builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        }
        if (connectTimeout > 0) {
            builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        }
        return builder.build();
    }
}
