/*
 * Receives a module's answer; it may throw, and BaseInter's pool task catches and prints that.
 */
package com.bridanix.library.base.external;

public interface ObtainCallback {
    void callback(Response response) throws Exception;
}
