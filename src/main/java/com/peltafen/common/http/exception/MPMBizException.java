package com.peltafen.common.http.exception;

/** Any other non-200 numeric status from the server. */
public class MPMBizException extends RuntimeException {

    public final int status;

    public MPMBizException(String message, int status) {
        super(message);
        this.status = status;
    }
}
