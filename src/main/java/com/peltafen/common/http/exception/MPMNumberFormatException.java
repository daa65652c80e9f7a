package com.peltafen.common.http.exception;

/** The server sent a status that is not a number. */
public class MPMNumberFormatException extends RuntimeException {

    public final String status;

    public MPMNumberFormatException(String message, String status) {
        super(message);
        this.status = status;
    }
}
