package com.peltafen.common.http;

import com.google.gson.JsonParseException;
import com.peltafen.common.http.module.RestError;

import org.json.JSONException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class RequestErrorUtil {

    /**
     * Turns a failure of the transport (network, HTTP status, unreadable body) into a
     * {@link RestError} with a message for the user; other errors (the server's business errors)
     * are returned as they are.
     */
    public static Throwable transformException(Throwable e) {
        RestError error;
        if (e instanceof SocketTimeoutException) {
            error = new RestError("网络连接超时，请稍后重试");
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            error = new RestError("网络连接失败，请检查网络");
        } else if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            error = new RestError("服务器异常(" + code + ")");
            error.errorCode = String.valueOf(code);
        } else if (e instanceof JsonParseException || e instanceof JSONException) {
            error = new RestError("数据解析错误");
        } else if (e instanceof IOException) {
            error = new RestError("网络异常，请稍后重试");
        } else {
            return e;
        }
        error.initCause(e);
        return error;
    }
}
