package com.bridanix.library.account;

/**
 * In the ApiModel calls, onSuccess receives the reply's "data" field as text.
 */
public interface AccountApiCallback {
    /**
     * 请求成功回调函数
     *
     * @param userInfo 返回数据
     */
    void onSuccess(String userInfo);

    /**
     * 请求失败
     *
     * @param msg 错误信息
     */
    void onFail(String msg);
}
