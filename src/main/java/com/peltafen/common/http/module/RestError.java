package com.peltafen.common.http.module;

/** An error of a request as the pages show it: a message and, when the server gave one, its code. */
public class RestError extends RuntimeException {

    public String errorCode;
    public String msg;

    public RestError(String message) {
        super(message);
        this.msg = message;
    }
}
