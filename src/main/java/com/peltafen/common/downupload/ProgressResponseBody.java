package com.peltafen.common.downupload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** A response body that reports to the listener how much of it has been read. */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final OnDownloadListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, OnDownloadListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long totalRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    totalRead += read == -1 ? 0 : read;
                    listener.onDownloading(totalRead, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
