/*
 * Unchecked exception that carries a called service's error code and message together with the
 * HTTP status of the answer, so callers can branch on the code.
 */
package com.calnelor.tenant.core.exception;

/**
 * 被调用服务的错误返回, 带错误码和HTTP状态
 */
public class TenantFeignException extends RuntimeException {
    private final String code;
    private final int status;

    public TenantFeignException(String code, String message, int status) {
        super(message);
        this.code = code;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
