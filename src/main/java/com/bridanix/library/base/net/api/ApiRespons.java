package com.bridanix.library.base.net.api;

import java.io.Serializable;

/**
 * What the network module answers for an ApiModel: code 200 with the "data" text and the raw body,
 * or an error code with its message.
 */
public class ApiRespons implements Serializable {
    public int code;
    public String message;
    public String data;
    public String originalData;

    public static ApiRespons value(int code, String message) {
        ApiRespons respons = new ApiRespons();
        respons.code = code;
        respons.message = message;
        return respons;
    }

    public static ApiRespons value(String data, String originalData, int code) {
        ApiRespons respons = new ApiRespons();
        respons.data = data;
        respons.originalData = originalData;
        respons.code = code;
        return respons;
    }
}
