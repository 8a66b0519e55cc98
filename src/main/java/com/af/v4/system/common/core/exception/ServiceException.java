/*
 * Runtime exception that carries a status code with its message; LogicController returns both in a
 * failed R.
 */
package com.af.v4.system.common.core.exception;

/***
 * 业务异常
 */
public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
