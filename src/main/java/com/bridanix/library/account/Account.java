/*
 * Static entry points for account actions, with no state of their own. wxLogin and qqLogin hand
 * the Activity and app credentials to the AccountWxLogin or AccountQQLogin singleton, and the
 * result comes back through AccountLoginCallback. All other methods forward their arguments
 * unchanged to AccountApiManager and report through AccountApiCallback. Overloads that take
 * apiCode and operate reach the ApiModel requests, and the others reach the messageId requests.
 * changePassword, disableAccount and modifyUserProfile exist only in the apiCode form.
 */
package com.bridanix.library.account;

import android.app.Activity;

import com.bridanix.library.account.qq.AccountQQLogin;
import com.bridanix.library.account.wx.AccountWxLogin;

public class Account {

    public static void wxLogin(Activity activity, String wxAppId, String wxSecret, AccountLoginCallback accountLoginCallback) {
        // The outcome arrives only through accountLoginCallback: onSuccess carries the login code,
        // and onFail carries no details.
        AccountWxLogin.ISingleton.get().login(activity, wxAppId, wxSecret, accountLoginCallback);
    }

    public static void qqLogin(Activity activity, String qqAppId, String qqSecret, AccountLoginCallback accountLoginCallback) {
        AccountQQLogin.ISingleton.get().login(activity, qqAppId, qqSecret, accountLoginCallback);
    }

    /**
     * Calls the four-argument overload, so the request travels as an ApiModel built from apiCode
     * and operate.
     */
    public static void passwordLogin(String apiCode, String operate, String mobile, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Login_with_password(apiCode, operate, mobile, password, accountApiCallback);
    }

    public static void passwordRegister(String userName, String password, String confirmPassword, AccountApiCallback accountApiCallback) {
        // With no apiCode there is no phoneCode, and the request goes out under messageId
        // "register-with-password".
        AccountApiManager.Register_with_password(userName, password, confirmPassword, accountApiCallback);
    }

    public static void passwordRegister(String apiCode, String operate, String userName, String password, String phoneCode, String confirmPassword, AccountApiCallback accountApiCallback) {
        // The argument order matches AccountApiManager's overload, so phoneCode sits between
        // password and confirmPassword.
        AccountApiManager.Register_with_password(apiCode, operate, userName, password, phoneCode, confirmPassword, accountApiCallback);
    }

    public static void sendSmsCode(String mobile,String sendReason, AccountApiCallback accountApiCallback) {
        // A String sendReason selects the messageId route, while an int sendReason selects the
        // apiCode overload below.
        AccountApiManager.Send_sms_code(mobile, sendReason, accountApiCallback);
    }

    public static void sendSmsCode(String apiCode, String operate, String mobile,int sendReason, AccountApiCallback accountApiCallback) {
        // Here sendReason is an int, so it is serialized as a JSON number rather than a string.
        AccountApiManager.Send_sms_code(apiCode, operate, mobile, sendReason, accountApiCallback);
    }

    /**
     * Only the messageId route exists for code login; no apiCode/operate overload is called.
     */
    public static void codeLogin(String mobile,String valCode, AccountApiCallback accountApiCallback) {
        AccountApiManager.Login_with_val_code(mobile, valCode, accountApiCallback);
    }

    public static void changePassword(String apiCode, String operate, String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        // The mobile, valCode and new password travel in one request, and nothing is checked
        // locally first.
        AccountApiManager.Change_password(apiCode, operate, mobile, valCode, password, accountApiCallback);
    }

    public static void disableAccount(String apiCode, String operate, AccountApiCallback accountApiCallback) {
        // Only apiCode and operate come from the caller; the payload is a fixed messageId with an
        // empty data entry.
        AccountApiManager.Disable_account(apiCode, operate, accountApiCallback);
    }

    public static void accountBindMobile(String mobile, String valCode, AccountApiCallback accountApiCallback) {
        // This routes to the messageId overload, which sends the keys mobile and valCode.
        AccountApiManager.Account_Bind_Mobile(mobile, valCode, accountApiCallback);
    }

    public static void accountBindMobilePassword(String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Account_Bind_Mobile_Password(mobile, valCode, password, accountApiCallback);
    }

    public static void accountBindMobilePassword(String apiCode, String operate, String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Account_Bind_Mobile_Password(apiCode, operate, mobile, valCode, password, accountApiCallback);
    }
    public static void modifyUserProfile(String apiCode, String operate, String nickName, String sex, String birthday, String userCommit, String headUrl, AccountApiCallback accountApiCallback) {
        // Every profile field is forwarded on each call, including null ones.
        AccountApiManager.Modify_User_Profile(apiCode, operate, nickName, sex, birthday, userCommit, headUrl, accountApiCallback);
    }
}
