/*
 * Holds one account in a static slot: init replaces it, and get hands it to the uploader, failing
 * loudly until init has run. The Builder collects the values in any order, and build copies them
 * without checking them, so an unset value stays null. The fields are package-private and are read
 * directly by the upload code.
 */
package com.peltafen.common.downupload;

import android.content.Context;

/** The object-storage account that uploads go to: keys, endpoint and the buckets for images and videos. */
public class OssClientManager {

    private static OssClientManager current;

    final Context context;
    final String accessKeyId;
    final String accessKeySecret;
    final String endpoint;
    final String bucketName;
    final String bucketNameVideo;

    private OssClientManager(Builder builder) {
        context = builder.context;
        accessKeyId = builder.accessKeyId;
        accessKeySecret = builder.accessKeySecret;
        endpoint = builder.endpoint;
        bucketName = builder.bucketName;
        bucketNameVideo = builder.bucketNameVideo;
    }

    /** Makes this account the one uploads use. */
    public static void init(OssClientManager manager) {
        current = manager;
    }

    static OssClientManager get() {
        if (current == null) {
            // Fails here rather than later in the upload, with a message that names the missing
            // call.
            throw new IllegalStateException("OssClientManager.init was not called");
        }
        return current;
    }

    public static class Builder {
        private final Context context;
        private String accessKeyId;
        private String accessKeySecret;
        private String endpoint;
        private String bucketName;
        private String bucketNameVideo;

        public Builder(Context context) {
            // Keeps the application context, so the stored account does not hold on to an activity
            // passed in.
            this.context = context.getApplicationContext();
        }

        public Builder ossclient(String accessKeyId, String accessKeySecret, String endpoint) {
            this.accessKeyId = accessKeyId;
            this.accessKeySecret = accessKeySecret;
            this.endpoint = endpoint;
            return this;
        }

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder bucketNameVideo(String bucketNameVideo) {
            this.bucketNameVideo = bucketNameVideo;
            return this;
        }

        public OssClientManager build() {
            return new OssClientManager(this);
        }
    }
}
