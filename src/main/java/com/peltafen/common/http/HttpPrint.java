package com.peltafen.common.http;

import okhttp3.Request;

public class HttpPrint {

    /** The request line and headers, one a line. */
    public String printRequestHead(Request request) {
        return request.method() + " " + request.url() + "\n" + request.headers();
    }
}
