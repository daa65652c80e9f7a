/*
 * Each download builds its own OkHttp client, whose network interceptor wraps the response body
 * with the listener, and then enqueues the call. The call field keeps only the latest call, and
 * that is the only one cancelDownLoad can stop.
 */
package com.peltafen.common.downupload;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** Downloads a URL into a file in the background, reporting progress and the result to the listener. */
public class DownLoadManager {

    private Call call;

    public void download(String url, String filePath, OnDownloadListener listener) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
                })
                .build();
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Also reached when the call is cancelled before a response arrives.
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(filePath);
                // The response and the file sink are closed before the catch block runs. A failed
                // or non-2xx download is therefore deleted only after its file is closed, and
                // onDownloadFailed follows; success is reported only after everything has been
                // written.
                try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    sink.writeAll(r.body().source());
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailed();
                    return;
                }
                listener.onDownloadSuccess();
            }
        });
    }

    public void cancelDownLoad() {
        if (call != null) {
            call.cancel();
        }
    }
}
