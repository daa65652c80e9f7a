package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the object storage (an OSS bucket) that the app's
 * OssUploadManager puts pictures and videos into, which cannot be had here. It takes a PUT of any object key at
 * /{bucket}/{key}, signed "OSS {accessKeyId}:{signature}" (HMAC-SHA1 under the account's secret of the verb,
 * content type, date and /{bucket}/{key}), keeps the bytes, and serves them back by GET at the same URL.
 */
public final class Uploads {

    /** the bucket the app is set up with (its Constants.bucketName) */
    public static final String BUCKET = "bucket";

    /** the storage accounts: secret by access key id (the app's Constants.ACCESS_KEY_ID / _SECRET) */
    public final Map<String, String> keys = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    Uploads() {
        keys.put("access_key_id", "access_key_secret");
    }

    void serveOn(HttpServer http) {
        http.createContext("/" + BUCKET + "/", this::serve);
    }

    /** the object's bytes, or null */
    public synchronized byte[] stored(String key) {
        return objects.get(key);
    }

    /** Keeps an object, as a PUT does. */
    public synchronized void put(String key, byte[] bytes, String type) {
        objects.put(key, bytes);
        types.put(key, type == null ? "application/octet-stream" : type);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = path.substring(BUCKET.length() + 2);
        int status = 200;
        byte[] reply = new byte[0];
        String type = "text/plain";
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (signed(exchange, contentType == null ? "" : contentType.split(";")[0].trim(), path)) {
                put(key, bytes, contentType);
            } else {
                status = 403;
                reply = "SignatureDoesNotMatch".getBytes(StandardCharsets.UTF_8);
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && stored(key) != null) {
            synchronized (this) {
                reply = objects.get(key);
                type = types.get(key);
            }
        } else {
            status = 404;
            reply = "NoSuchKey".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** the Authorization header is the account's signature of this request */
    private boolean signed(HttpExchange exchange, String contentType, String resource) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        if (auth == null || date == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) return false;
        String secret = keys.get(auth.substring(4, auth.indexOf(':')));
        if (secret == null) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String toSign = "PUT\n\n" + contentType + "\n" + date + "\n" + resource;
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(auth.substring(auth.indexOf(':') + 1));
        } catch (Exception e) {
            return false;
        }
    }
}
