/*
 * Both upload methods build an object key from a folder, the current day as yyyyMMdd, a random
 * UUID and the file's extension, then hand it to put. put works out the URL, signs the request
 * with HMAC-SHA1 and sends it on one shared client. Image uploads report progress through FileBody
 * as bytes are written; videos report none. uploadImage passes failures on to its caller, while
 * uploadVideo turns any exception into an empty string.
 */
package com.peltafen.common.downupload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.peltafen.common.config.UrlConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads files to the object storage set in {@link OssClientManager} (an OSS PUT Object request,
 * signed with the account's key) and returns the object's key, relative to the storage's domain.
 * The calls block: run them off the main thread.
 */
public class OssUploadManager {

    public interface OssProgressCallback {
        void onProgress(File file, long currentSize, long totalSize);
    }

    /**
     * One client serves all uploads, so connections are shared between them.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Uploads an image; unless subOriginal is set, a JPEG copy at quality 80 is sent instead of the
     * original file. Throws when the upload fails.
     */
    public static String uploadImage(String path, boolean subOriginal, OssProgressCallback callback) throws Exception {
        OssClientManager client = OssClientManager.get();
        File file = new File(path);
        if (!subOriginal) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            // The compressed copy goes to a temporary file in the cache directory whose name ends
            // in .jpg, so its key ends in .jpg too.
            file = File.createTempFile("upload", ".jpg", client.context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        String name = file.getName();
        // The extension starts at the last dot. A name without a dot gives lastIndexOf -1, which
        // is clamped to 0, so the whole name follows the UUID: "IMG" gives image/<day>/<uuid>IMG.
        String key = "image/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/"
                + UUID.randomUUID() + name.substring(Math.max(0, name.lastIndexOf('.')));
        try {
            // Only an original file has its type guessed from its name; the JPEG copy, and any
            // name the guess does not recognise, go up as image/jpeg.
            String type = subOriginal ? URLConnection.guessContentTypeFromName(name) : null;
            put(client, client.bucketName, key, file, type != null ? type : "image/jpeg", callback);
        } finally {
            // The temporary copy is removed whether the upload succeeds or throws.
            if (!subOriginal) {
                file.delete();
            }
        }
        return key;
    }

    /** Uploads a video; returns "" when the upload fails. */
    public static String uploadVideo(String path) {
        try {
            OssClientManager client = OssClientManager.get();
            String name = new File(path).getName();
            String key = "video/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/"
                    + UUID.randomUUID() + name.substring(Math.max(0, name.lastIndexOf('.')));
            put(client, client.bucketNameVideo, key, new File(path), "video/mp4", null);
            return key;
        } catch (Exception e) {
            return "";
        }
    }

    private static void put(OssClientManager client, String bucket, String key, File file, String contentType,
                            OssProgressCallback callback) throws Exception {
        String endpoint = client.endpoint.isEmpty() ? UrlConstants.domain
                : client.endpoint.contains("://") ? client.endpoint : "https://" + client.endpoint;
        HttpUrl base = HttpUrl.get(endpoint);
        // A named host takes the bucket as a subdomain; an IP address or localhost takes it in the path.
        boolean pathStyle = base.host().matches("[0-9.]+|localhost");
        HttpUrl url = pathStyle ? base.newBuilder().encodedPath("/" + bucket + "/" + key).build()
                : base.newBuilder().host(bucket + "." + base.host()).encodedPath("/" + key).build();
        // The Date header and the signed date must be the same string, so the date is formatted
        // once, in GMT, with English day and month names whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(client.accessKeySecret.getBytes("UTF-8"), "HmacSHA1"));
        // Signs the verb, an empty Content-MD5, the content type, the date and /bucket/key. The
        // content type must equal the one FileBody sends, and both come from the same string.
        String toSign = "PUT\n\n" + contentType + "\n" + date + "\n/" + bucket + "/" + key;
        String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes("UTF-8")), Base64.NO_WRAP);
        Request request = new Request.Builder().url(url)
                .header("Date", date)
                .header("Authorization", "OSS " + client.accessKeyId + ":" + signature)
                .put(new FileBody(file, MediaType.get(contentType), callback))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("upload failed: HTTP " + response.code());
            }
        }
    }

    /** The file's bytes, with the progress reported to the callback as they are written. */
    private static class FileBody extends RequestBody {
        private final File file;
        private final MediaType type;
        private final OssProgressCallback callback;

        FileBody(File file, MediaType type, OssProgressCallback callback) {
            this.file = file;
            this.type = type;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return type;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try (Source source = Okio.source(file)) {
                long written = 0;
                long read;
                // Progress counts the bytes already flushed to the request, with the file's length
                // as the total. Each read takes at most 8192 bytes, so a 20000-byte file reports
                // at least three times, the last at 20000.
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    sink.flush();
                    written += read;
                    if (callback != null) {
                        callback.onProgress(file, written, file.length());
                    }
                }
            }
        }
    }
}
