/*
 * JSON error body with a code and a message; a 404 answer carrying one reaches Feign callers as
 * TenantFeignException with the same code and message.
 */
package com.calnelor.tenant.core.exception.response;

/**
 * 被调用服务返回的错误体
 */
public class ErrorResponse {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
