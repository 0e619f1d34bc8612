/*
 * Turns response text into T and may throw on text it cannot convert.
 */
package com.bridanix.library.base.net.api;

public interface ApiConverter<T> {
    T converter(String data) throws Exception;
}
