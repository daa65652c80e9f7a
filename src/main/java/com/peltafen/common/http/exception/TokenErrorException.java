package com.peltafen.common.http.exception;

/** The server refused the token (status 401). */
public class TokenErrorException extends RuntimeException {

    public final int status;

    public TokenErrorException(String message, int status) {
        super(message);
        this.status = status;
    }
}
