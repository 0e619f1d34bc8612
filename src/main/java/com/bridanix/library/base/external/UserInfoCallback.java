/*
 * Host-supplied source of the user code, stored by BaseExternal.init.
 */
package com.bridanix.library.base.external;

public interface UserInfoCallback {
    String getUserCode();
}
