package com.peltafen.common.http.exception;

/** A business error (status 400) with the server's code and, for some codes, its data. */
public class DealException extends RuntimeException {

    public final String code;
    public final String mData;

    public DealException(String message, String code, String data) {
        super(message);
        this.code = code;
        this.mData = data;
    }
}
