/*
 * A single-method contract: start a login from an Activity and report through
 * AccountLoginCallback.
 */
package com.bridanix.library.account;

import android.app.Activity;

public interface AccountLoginIml {
    void login(Activity aty, String appId, String appSecret, AccountLoginCallback accountCallback);
}
