package com.bridanix.library.account;

import android.app.Activity;

import com.bridanix.library.account.qq.AccountQQLogin;
import com.bridanix.library.account.wx.AccountWxLogin;

/**
 * Thin static front for the account module. WeChat and QQ logins go through their singletons;
 * every other call forwards unchanged to AccountApiManager.
 */
public class Account {

    public static void wxLogin(Activity mActivity, String wxAppId, String wxSecret, AccountLoginCallback accountLoginCallback) {
        AccountWxLogin.ISingleton.get().login(mActivity, wxAppId, wxSecret, accountLoginCallback);
    }

    public static void qqLogin(Activity mActivity, String qqAppId, String qqSecret, AccountLoginCallback accountLoginCallback) {
        AccountQQLogin.ISingleton.get().login(mActivity, qqAppId, qqSecret, accountLoginCallback);
    }

    /**
     * Calls the four-argument overload, so the request travels as an ApiModel built from mobileS
     * and passwordS.
     */
    public static void passwordLogin(String mobileS, String passwordS, String mobile, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Login_with_password(mobileS, passwordS, mobile, password, accountApiCallback);
    }

    public static void passwordRegister(String userName, String password, String confirmPassword, AccountApiCallback accountApiCallback) {
        AccountApiManager.Register_with_password(userName, password, confirmPassword, accountApiCallback);
    }

    public static void passwordRegister(String userNameS, String passwordS, String userName, String password, String phoneCode, String confirmPassword, AccountApiCallback accountApiCallback) {
        AccountApiManager.Register_with_password(userNameS, passwordS, userName, password, phoneCode, confirmPassword, accountApiCallback);
    }

    /**
     * This String overload takes the messageId route. The int overload below sends sendReason as a
     * number inside an ApiModel.
     */
    public static void sendSmsCode(String mobile,String sendReason, AccountApiCallback accountApiCallback) {
        AccountApiManager.Send_sms_code(mobile, sendReason, accountApiCallback);
    }

    public static void sendSmsCode(String mobileS, String passwordS, String mobile,int sendReason, AccountApiCallback accountApiCallback) {
        AccountApiManager.Send_sms_code(mobileS, passwordS, mobile, sendReason, accountApiCallback);
    }

    /**
     * Only the messageId route exists for code login; no mobileS/passwordS overload is called.
     */
    public static void codeLogin(String mobile,String valCode, AccountApiCallback accountApiCallback) {
        AccountApiManager.Login_with_val_code(mobile, valCode, accountApiCallback);
    }

    public static void changePassword(String mobileS, String passwordS, String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Change_password(mobileS, passwordS, mobile, valCode, password, accountApiCallback);
    }

    public static void disableAccount(String mobileS, String passwordS, AccountApiCallback accountApiCallback) {
        AccountApiManager.Disable_account(mobileS, passwordS, accountApiCallback);
    }

    /**
     * Calls the two-argument overload, which sends mobile and valCode rather than phone and
     * smsCode.
     */
    public static void accountBindMobile(String mobile, String valCode, AccountApiCallback accountApiCallback) {
        AccountApiManager.Account_Bind_Mobile(mobile, valCode, accountApiCallback);
    }

    public static void accountBindMobilePassword(String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Account_Bind_Mobile_Password(mobile, valCode, password, accountApiCallback);
    }

    public static void accountBindMobilePassword(String mobileS, String passwordS, String mobile, String valCode, String password, AccountApiCallback accountApiCallback) {
        AccountApiManager.Account_Bind_Mobile_Password(mobileS, passwordS, mobile, valCode, password, accountApiCallback);
    }
    public static void modifyUserProfile(String mobileS, String passwordS, String nickName, String sex, String birthday, String userCommit, String headUrl, AccountApiCallback accountApiCallback) {
        AccountApiManager.Modify_User_Profile(mobileS, passwordS, nickName, sex, birthday, userCommit, headUrl, accountApiCallback);
    }
}
