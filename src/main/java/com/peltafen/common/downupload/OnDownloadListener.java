package com.peltafen.common.downupload;

/** Callbacks of a download; they come on the download's thread. */
public interface OnDownloadListener {

    void onDownloadSuccess();

    void onDownloading(long bytesRead, long contentLength, boolean done);

    void onDownloadFailed();
}
