/*
 * Gets a login code from the sign-in service. An empty appId, or a null code from the service,
 * gives onFail; any other code goes to onSuccess.
 */
package com.bridanix.library.account.qq;

import android.app.Activity;
import android.text.TextUtils;

import com.bridanix.library.account.AccountLoginCallback;
import com.bridanix.library.account.AccountLoginIml;
import com.bridanix.library.base.singleton.Singleton;
import com.bridanix.stub.SignInService;

/**
 * Asks the sign-in service for a login code for appId.
 */
public class AccountQQLogin implements AccountLoginIml {

    /**
     * Shared instance, created on the first get() and returned on every later one.
     */
    public static final Singleton<AccountQQLogin> ISingleton = new Singleton<AccountQQLogin>() {
        @Override
        protected AccountQQLogin create() {
            return new AccountQQLogin();
        }
    };

    @Override
    public void login(Activity aty, String appId, String appSecret, AccountLoginCallback accountCallback) {
        // TextUtils.isEmpty covers both null and "", so the service is never asked for either.
        String code = TextUtils.isEmpty(appId) ? null : SignInService.requestLoginCode(appId);
        if (code == null) {
            accountCallback.onFail();
        } else {
            accountCallback.onSuccess(code);
        }
    }
}
