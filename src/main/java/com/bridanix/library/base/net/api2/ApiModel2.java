package com.bridanix.library.base.net.api2;

import com.bridanix.library.base.net.api.ApiType;

import java.io.Serializable;
import java.util.Map;

/**
 * Request for httpApi2: posted to the url of type with queryParams as its query, params as body.
 */
public class ApiModel2 implements Serializable {
    public ApiType type;
    public Map<String, Object> queryParams;
    public String params;
}
