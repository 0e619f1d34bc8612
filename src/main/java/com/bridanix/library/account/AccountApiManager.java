/*
 * Builds account requests (logins, registration, SMS codes, password change, account disabling,
 * phone binding, profile edits) and reports each outcome through AccountApiCallback. Every method
 * puts its arguments into a HashMap and serializes it with fastjson. The JSON is then either
 * wrapped in an ApiModel for Api.api(...).async or nested as a string under "data", next to a
 * messageId, for the async helper at the bottom. Both routes forward the reply to the caller's
 * callback and tolerate a null callback. No fields are kept, so calls share no state and need no
 * order.
 */
package com.bridanix.library.account;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.net.api.Api;
import com.bridanix.library.base.net.api.ApiCallback;
import com.bridanix.library.base.net.api.ApiModel;
import com.bridanix.library.base.net.api.ApiType;

import java.util.HashMap;

/**
 * Every call is asynchronous and returns nothing. Overloads taking apiCode and operate send an
 * ApiModel built from them (its code and operate) with ApiType.INIT and the JSON payload.
 * Overloads without them build a messageId/data map and pass it to async.
 */
public class AccountApiManager {
    //微信授权登录
    public static void Wechat_login_um(String apiCode, String operate, String unionId, String openId, String name, String refreshToken, String userHeader,
                                       String city, String province, String country, String gender, final AccountApiCallback callback) {
        // Every value is sent as a string, and expiresIn and language are always empty strings
        // whatever the caller has. With fastjson's default settings a null argument drops its key
        // from the JSON instead of sending null.
        HashMap<String, Object> params = new HashMap<>();
        params.put("unionId", unionId);
        params.put("openId", openId);
        params.put("name", name);
        params.put("refreshToken", refreshToken);
        params.put("userHeader", userHeader);
        params.put("expiresIn", "");
        params.put("city", city);
        params.put("province", province);
        params.put("country", country);
        params.put("language", "");
        params.put("gender",gender);
        // The converter turns a null or empty reply into "" and leaves anything else unchanged,
        // for example null gives "" and "{}" stays "{}".
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                // A null callback does not stop the request; only the outcome is dropped. The
                // numeric failure code is never passed on, only msg.
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            // Only dataStr (the reply's "data" field as text) reaches the caller. The converted data
            // and originalData are discarded, so callers cannot read the whole body through
            // AccountApiCallback.
            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }


    //账号密码登录 login-with-password
    public static void Login_with_password(String mobile, String password, final AccountApiCallback callback) {
        // The payload is nested as text. For mobile "138" and password "pw", data becomes the
        // string {"mobile":"138","password":"pw"} next to messageId "login-with-password", and key
        // order follows HashMap iteration.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "login-with-password");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }



    /**
     * These are the same two fields as the messageId overload, sent instead through the ApiModel
     * route, and onSuccess receives dataStr.
     */
    public static void Login_with_password(String apiCode, String operate, String mobile, String password, final AccountApiCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //账号注册 register-with-password
    public static void Register_with_password(String userName, String password, String confirmPassword, final AccountApiCallback callback) {
        // Only userName, password and confirmPassword are sent, with no phoneCode. The two
        // passwords are not compared here; both reach the server as given.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", password);
        params.put("confirmPassword", confirmPassword);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "register-with-password");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }

    /**
     * This adds phoneCode to the three fields of the messageId overload.
     */
    public static void Register_with_password(String apiCode, String operate, String userName, String password, String phoneCode, String confirmPassword, final AccountApiCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", password);
        params.put("phoneCode", phoneCode);
        params.put("confirmPassword", confirmPassword);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //发送获取短信验证码 send-sms-code
    public static void Send_sms_code(String mobile,String sendReason,final AccountApiCallback callback) {
        // Because sendReason is a String, the JSON holds a string, for example "1" becomes
        // "sendReason":"1".
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("sendReason", sendReason);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "send-sms-code");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }

    /**
     * Because sendReason is an int, the JSON holds a number, for example 1 becomes "sendReason":1,
     * which differs from the String overload's "1".
     */
    public static void Send_sms_code(String apiCode, String operate, String mobile,int sendReason, final AccountApiCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("sendReason", sendReason);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //根据短信验证码登录 login-with-val-code
    public static void Login_with_val_code(String mobile,String valCode,final AccountApiCallback callback) {
        // On success the caller receives the raw response text from async, not a parsed object.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("valCode", valCode);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "login-with-val-code");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }





    //短信验证码更改密码
    public static void Change_password(String apiCode, String operate, String mobile,String valCode, String password, final AccountApiCallback callback){
        // The SMS code and the new password go together in one request, so the server can check
        // the code and set the password in a single step.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("valCode", valCode);
        params.put("password", password);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //注销账号 disable-account
    public static void Disable_account(String apiCode, String operate, final AccountApiCallback callback) {
        // The payload here is itself a messageId/data map, with messageId "disable-account" and an
        // empty data entry. It is serialized and placed inside the ApiModel instead of being
        // handed to async.
        HashMap<String, Object> params = new HashMap<>();
        params.put("messageId", "disable-account");
        params.put("data", "");
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //账号绑定手机号
    public static void Account_Bind_Mobile(String mobile,String valCode, final AccountApiCallback callback) {
        // This uses the keys mobile and valCode, while the ApiModel overload below sends phone and
        // smsCode for the same values.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("valCode", valCode);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "account-bind-mobile");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }


    /**
     * The keys here are phone and smsCode, not mobile and valCode, so a server reading one set of
     * names will not find the other.
     */
    public static void Account_Bind_Mobile(String apiCode, String operate, String phone,String smsCode, final AccountApiCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smsCode", smsCode);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //账号绑定手机号密码
    public static void Account_Bind_Mobile_Password(String mobile,String valCode,String password, final AccountApiCallback callback) {
        // This sends the same three fields as the ApiModel overload below; only the transport
        // differs.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("valCode", valCode);
        params.put("password", password);
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", "account-bind-mobile-password");
        request.put("data", JSON.toJSONString(params));
        async(request, callback);
    }


    public static void Account_Bind_Mobile_Password(String apiCode, String operate, String mobile,String valCode, String password, final AccountApiCallback callback){
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("valCode", valCode);
        params.put("password", password);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    //修改用户信息
    public static void Modify_User_Profile(String apiCode, String operate, String nickName, String sex, String birthday, String userCommit, String headUrl, final AccountApiCallback callback) {
        // All five profile fields are put on every call. Under fastjson defaults a null argument
        // leaves its key out of the JSON rather than sending null.
        HashMap<String, Object> params = new HashMap<>();
        params.put("nickName",nickName);
        params.put("sex",sex);
        params.put("birthday",birthday);
        params.put("userCommit",userCommit);
        params.put("headUrl",headUrl);
        Api.api(ApiModel.value(apiCode, operate, ApiType.INIT, JSON.toJSONString(params)))
                .setApiConverter(data -> TextUtils.isEmpty(data) ? "" : data).async(new ApiCallback<String>() {
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                }
            }

            @Override
            public void onSuccess(String data, String dataStr, String originalData) {
                if (callback != null) {
                    callback.onSuccess(dataStr);
                }
            }
        });
    }

    /**
     * BaseExternal.asyncObtain addresses the request map to "com.bridanix.library.network" with
     * method code "httpApiPost", and the lambda runs when the response arrives.
     */
    public static void async(HashMap<String, Object> request, AccountApiCallback callback) {
        BaseExternal.asyncObtain(Request.newInstance("com.bridanix.library.network", "httpApiPost", request), response -> {
            // With no callback the response is ignored; the request has already been sent.
            if (callback == null) {
                return;
            }
            // Only the exact string "fail" counts as failure, and onFail then receives "fail"
            // rather than a server message. Any other value is cast to String, so null gives
            // onSuccess(null) and a non-String value throws ClassCastException.
            if ("fail".equals(response.data)) {
                callback.onFail("fail");
            } else {
                callback.onSuccess((String) response.data);
            }
        });
    }
}
