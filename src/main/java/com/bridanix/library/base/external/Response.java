/*
 * A module's answer; BaseExternal.asyncObtain sends data null when no module answered.
 */
package com.bridanix.library.base.external;

public class Response {
    public Object data;

    public static Response newInstance(Object data) {
        Response response = new Response();
        response.data = data;
        return response;
    }
}
