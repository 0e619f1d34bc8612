package com.bridanix.library.account;

/**
 * onFail carries no reason; the login code is the only result.
 */
public interface AccountLoginCallback {
    /**
     * 登录成功
     * @param loginCode 登录凭证code
     */
    void onSuccess(String loginCode);
    /**
     * 登录错误
     */
    void onFail();

}
