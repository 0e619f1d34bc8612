/*
 * Stores the URL configuration JSON through the storage module under file "netCache" and key
 * "cacheUrl", and reads it back to choose a base URL for each ApiType. Whenever the cache is
 * missing, empty, unparsable or lacks the needed key, getUrl falls back to the "baseUrl" value
 * from BaseUtils.getMetaData. getStringToAssets reads a whole asset file into one string.
 */
package com.bridanix.library.base.net.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.utils.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetCache {

    private static String defaultJson = "";
    /**
     * Synchronous write through the storage module's saveToSp operation; its response is ignored,
     * so a failed save goes unnoticed here.
     */
    public static void cacheUrl(String json){

        Bundle params = new Bundle();
        params.putString("fileName","netCache");
        params.putString("key","cacheUrl");
        params.putString("value",json);
        BaseExternal.syncObtain(
                Request.newInstance("com.bridanix.library.yystorage",
                "saveToSp",
                params));

    }

    public static String getUrl(ApiType apiType){
        // INIT never consults the cache, so the first configuration request can be sent before
        // anything has been cached.
        if (apiType == ApiType.INIT){
            return BaseUtils.getMetaData("baseUrl");
        }

        String url;

        try {
            Bundle params = new Bundle();
            params.putString("fileName","netCache");
            params.putString("key","cacheUrl");
            params.putString("defaultValue",defaultJson);
            Response getResponse = BaseExternal.syncObtain(
                    Request.newInstance("com.bridanix.library.yystorage",
                            "getToSp",
                            params));
            String json;
            // A missing Response or missing data is treated as the read default, which leads to
            // the baseUrl fallback below.
            if (getResponse == null || getResponse.data == null){
                json = defaultJson;
            }else{
                json = (String) getResponse.data;
            }
            if (TextUtils.isEmpty(json)){
                return BaseUtils.getMetaData("baseUrl");
            }
            JSONObject baseUrlJson = JSON.parseObject(json);
            // UPLOAD, PAY, ACTION, APP_UPDATE and PLUGIN read their own keys; DEFAULT and
            // ACCCESS_IMAGE fall to "default". Example: ACTION with cached {"action":"u"} gives
            // "u", while a cache without "action" gives null and the fallback below.
            switch (apiType){
                case UPLOAD:{
                    url = baseUrlJson.getString("upload");
                    break;
                }
                case PAY:{
                    url = baseUrlJson.getString("pay");
                    break;
                }
                case ACTION:{
                    url = baseUrlJson.getString("action");
                    break;
                }
                case APP_UPDATE:{
                    url = baseUrlJson.getString("app_update");
                    break;
                }
                case PLUGIN:{
                    url = baseUrlJson.getString("plugin");
                    break;
                }
                default:{
                    url = baseUrlJson.getString("default");
                }
            }

            if (TextUtils.isEmpty(url)){
                url = BaseUtils.getMetaData("baseUrl");
            }
        }catch (Exception e){
            e.printStackTrace();
            url = BaseUtils.getMetaData("baseUrl");
        }

        return url;
    }

    /**
     * readLine drops line breaks, so an asset holding "a", newline, "b" returns "ab". A failed
     * open or read returns whatever was read so far, possibly an empty string; the reader is
     * closed before the stream and close errors are ignored.
     */
    private static String getStringToAssets(Context context, String fileName){
        StringBuilder buffer = new StringBuilder();
        InputStream is = null;
        BufferedReader bf = null;
        try {
            is = context.getAssets().open(fileName);
            String line;
            bf = new BufferedReader(new InputStreamReader(is));
            while ((line = bf.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException ex) {

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {

                }
            }
        }

        return buffer.toString();
    }

}
