/*
 * Request categories; NetCache.getUrl maps each to a cached URL key.
 */
package com.bridanix.library.base.net.api;

public enum ApiType{
    INIT,
    DEFAULT,
    ACTION,
    PAY,
    UPLOAD,
    ACCCESS_IMAGE,
    PLUGIN,
    APP_UPDATE,
}
