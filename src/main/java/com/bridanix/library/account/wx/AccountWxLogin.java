/*
 * Gets a login code from the sign-in service and reports it through the callback. A missing appId
 * or a null code gives onFail.
 */
package com.bridanix.library.account.wx;

import android.app.Activity;
import android.text.TextUtils;

import com.bridanix.library.account.AccountLoginCallback;
import com.bridanix.library.account.AccountLoginIml;
import com.bridanix.library.base.singleton.Singleton;
import com.bridanix.stub.SignInService;

/**
 * Asks the sign-in service for a login code for appId.
 */
public class AccountWxLogin implements AccountLoginIml {

    /**
     * Shared instance, built lazily by the first get() call.
     */
    public static final Singleton<AccountWxLogin> ISingleton = new Singleton<AccountWxLogin>() {
        @Override
        protected AccountWxLogin create() {
            return new AccountWxLogin();
        }
    };

    @Override
    public void login(Activity aty, String appId, String appSecret, AccountLoginCallback accountCallback) {
        // The service is skipped for a null or empty appId, which then counts as a null code.
        String code = TextUtils.isEmpty(appId) ? null : SignInService.requestLoginCode(appId);
        if (code == null) {
            accountCallback.onFail();
        } else {
            accountCallback.onSuccess(code);
        }
    }
}
