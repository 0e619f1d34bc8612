/*
 * Single-method result callback; BaseExternal.asyncObtain delivers Responses through it.
 */
package com.bridanix.library.base.iml;

public interface Callback<T> {
    void callback(T t);
}
