package com.bridanix.library.network.http;

/**
 * Result of an async request: exactly one of the two methods is called, on a network thread.
 */
public interface NetCallback<T> {
    /**
     * code is the HTTP code, the body's msgCode, or -1 when no answer came; exceptionMsg is null
     * when no exception was involved.
     */
    void onFail(int code, String msg, String exceptionMsg);

    void onSuccess(String url, T data, String originData);
}
