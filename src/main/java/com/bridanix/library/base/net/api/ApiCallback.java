/*
 * Outcome of an API call: a code and message on failure, or the data in three forms on success.
 */
package com.bridanix.library.base.net.api;

public interface ApiCallback<T> {
    void onFail(int code, String msg);

    void onSuccess(T data, String dataStr, String originalData);
}
