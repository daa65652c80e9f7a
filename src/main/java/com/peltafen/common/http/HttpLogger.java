package com.peltafen.common.http;

import okhttp3.logging.HttpLoggingInterceptor;

/** Hands the HTTP log lines to the printer the app set. */
public class HttpLogger implements HttpLoggingInterceptor.Logger {

    public interface OnLogPrint {
        void print(String message);

        default void print(int level, String message) {
            print(message);
        }
    }

    private static OnLogPrint onLogPrint;

    public static void setOnLogPrint(OnLogPrint print) {
        onLogPrint = print;
    }

    @Override
    public void log(String message) {
        if (onLogPrint != null) {
            onLogPrint.print(message);
        }
    }
}
