/*
 * Serializable description of one request: a code, an operation path, a params string and an
 * ApiType, plus three timeouts that stay 0 unless set after creation, as init does. Instances are
 * made only through the value factories.
 */
package com.bridanix.library.base.net.api;

import java.io.Serializable;

public class ApiModel implements Serializable {
    public String code;
    public String operate;
    public String params;
    public ApiType apiType;
    public int connectTimeOut;
    public int readTimeout;
    public int writeTimeout;

    private ApiModel(){

    }

    /**
     * params becomes "" rather than null, so readers of a parameterless model get an empty string.
     */
    private ApiModel(String code,String operate,ApiType apiType){
        this.code = code;
        this.operate = operate;
        this.apiType = apiType;
        this.params = "";
    }

    private ApiModel(String code,String operate,ApiType apiType,String params){
        this.code = code;
        this.operate = operate;
        this.apiType = apiType;
        this.params = params;
    }

    public static ApiModel value(String code,String operate,ApiType apiType){
        return new ApiModel(code,operate,apiType);
    }

    public static ApiModel value(String code,String operate,ApiType apiType,String params){
        return new ApiModel(code,operate,apiType,params);
    }
}
