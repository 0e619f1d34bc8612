/*
 * Handles synchronous module requests. For method code "init" it stores the Application from the
 * weak reference, plus wxAppId and wxSecret, in process-wide static fields. Every method code
 * returns null.
 */
package com.bridanix.library.account;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.external.BaseInter;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;

public class YyInter extends BaseInter {
    public static Application mContext;
    public static String wxAppId ,wxSecret;
    @Override
    protected Response syncObtain(Request request) throws Exception {
        Response response = null;
        switch(request.methodCode){
            case "init":
                mContext = request.applicationWeakReference.get();
                // requestParams must be a JSONObject, or the cast throws.
                JSONObject param = (JSONObject) request.requestParams;
                wxAppId = param.getString("wxAppId");
                wxSecret = param.getString("wxSecret");
                break;
        }
        return response;
    }
}
