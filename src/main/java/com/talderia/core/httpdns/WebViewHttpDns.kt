/*
 * Intercepts WebView resource loads, for both the X5 engine and the platform WebView, and
 * refetches eligible GET requests through OkHttp, whose DNS comes from HttpDnsManager. Each
 * intercept method passes the request through prepare, which filters and converts it. It then
 * passes the result to execute, which runs the call on a lazily built client and packs status,
 * headers, charset and body stream into a FetchResult. A null from either step lets the WebView
 * load the resource itself. Cookies stay shared with the matching CookieManager, both through the
 * OkHttp cookie jar and by copying raw Set-Cookie headers afterwards.
 */
package com.talderia.core.httpdns

import android.text.TextUtils
import android.util.Log
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit

object WebViewHttpDns {
    private const val TAG = "HttpDns"
    private const val TIMEOUT_SECONDS = 30L

    /**
     * Each cookie store gets its own client, built on first use; Kotlin's default lazy is
     * synchronized, so concurrent interception threads share one instance.
     */
    private val x5Client by lazy {
        client(X5CookieStore)
    }

    private val systemClient by lazy {
        client(SystemCookieStore)
    }

    /**
     * Returning null, for a null request or any refusal, makes the X5 WebView continue with its
     * own network load.
     */
    fun interceptX5(
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val apiRequest = prepare(
            url = request?.url?.toString(),
            method = request?.method,
            headers = request?.requestHeaders
        ) ?: return null
        val result = execute(x5Client, X5CookieStore, apiRequest) ?: return null
        return WebResourceResponse(
            result.mimeType,
            result.encoding,
            result.code,
            result.reason,
            result.headers,
            result.stream
        )
    }

    fun interceptSystem(
        request: android.webkit.WebResourceRequest?
    ): android.webkit.WebResourceResponse? {
        val apiRequest = prepare(
            url = request?.url?.toString(),
            method = request?.method,
            headers = request?.requestHeaders
        ) ?: return null
        val result = execute(systemClient, SystemCookieStore, apiRequest) ?: return null
        // The platform setter rejects redirect codes, codes outside 100..599 and empty or
        // non-ASCII reason phrases, which is why execute and reason screen those out before this
        // point.
        return android.webkit.WebResourceResponse(
            result.mimeType,
            result.encoding,
            result.stream
        ).apply {
            setStatusCodeAndReasonPhrase(result.code, result.reason)
            responseHeaders = result.headers
        }
    }

    // Only plain http(s) GET requests to hosts handled by HttpDns are taken over.
    private fun prepare(
        url: String?,
        method: String?,
        headers: Map<String, String>?
    ): Request? {
        if (url.isNullOrBlank()) {
            return null
        }
        if (!"GET".equals(method, true)) {
            return null
        }
        val scheme = url.substringBefore(':').lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            return null
        }
        // A malformed URL gives a null host, and whether that is accepted is left to handlesHost.
        val host = HttpUrl.parse(url)?.host()
        if (!HttpDnsManager.handlesHost(host)) {
            return null
        }
        // Request.Builder.url throws on URLs OkHttp rejects, and addHeader throws on illegal
        // header characters; either case logs and falls back to the WebView.
        return try {
            val builder = Request.Builder().url(url).get()
            headers?.forEach { item ->
                val name = item.key
                val value = item.value
                // Cookies come from the cookie jar instead, and OkHttp sets Host, length and
                // encoding headers itself. It only decompresses gzip transparently when it added
                // Accept-Encoding itself.
                if (name.isNotBlank() && value.isNotBlank() && !isHopHeader(name)) {
                    builder.addHeader(name, value)
                }
            }
            builder.build()
        } catch (error: Exception) {
            Log.w(TAG, "webview skip $url", error)
            null
        }
    }

    private fun execute(client: OkHttpClient, store: WebCookieStore, request: Request): FetchResult? {
        val response = try {
            // This is a blocking call on the WebView's interception thread; connection errors and
            // timeouts give null.
            client.newCall(request).execute()
        } catch (error: Exception) {
            Log.w(TAG, "webview request failed ${request.url()}", error)
            return null
        }
        // Every early exit closes the response; on success the body stream is handed to the
        // WebView, which then owns reading it.
        try {
            val code = response.code()
            // Redirects are left to the WebView itself.
            if (code in 300..399) {
                Log.i(TAG, "webview redirect ${request.url().host()} code=$code")
                response.close()
                return null
            }
            if (code < 100 || code > 599) {
                response.close()
                return null
            }
            // In OkHttp 3 body() is nullable, so a missing body is treated as a refusal.
            val body = response.body() ?: run {
                response.close()
                return null
            }
            // Since redirects are not followed, the request URL is also the URL the cookies came
            // from.
            val url = request.url().toString()
            // The full Set-Cookie values, with their attributes, are written after the cookie jar
            // has already stored the parsed cookies with their attributes.
            store.saveSetCookies(url, response.headers())
            val mediaType = body.contentType()
            // For example, "text/html; charset=utf-8" gives mimeType "text/html" and encoding
            // "UTF-8". With no Content-Type, the result is "text/plain" with a null encoding.
            val mimeType = mediaType?.toString()
                ?.substringBefore(';')
                ?.trim()
                .orEmpty()
                .ifEmpty { "text/plain" }
            val encoding = mediaType?.charset()?.name()
            // Duplicate header names collapse, and the last value wins. Two Set-Cookie headers
            // therefore leave only the second in this map, while both still reach the
            // CookieManager above.
            val headers = linkedMapOf<String, String>()
            val responseHeaders = response.headers()
            for (index in 0 until responseHeaders.size()) {
                val name = responseHeaders.name(index)
                val value = responseHeaders.value(index)
                if (name.isNotBlank() && value.isNotBlank() && !isHopHeader(name)) {
                    headers[name] = value
                }
            }
            Log.i(TAG, "webview ${request.url().host()} code=$code")
            return FetchResult(
                mimeType = mimeType,
                encoding = encoding,
                code = code,
                reason = reason(code, response.message()),
                headers = headers,
                stream = body.byteStream()
            )
        } catch (error: Exception) {
            Log.w(TAG, "webview response failed ${request.url()}", error)
            response.close()
            return null
        }
    }

    /**
     * Both plain and SSL redirects are disabled so that 3xx responses come back to execute; each
     * timeout applies to a single connect, read or write phase.
     */
    private fun client(store: WebCookieStore): OkHttpClient {
        return OkHttpClient.Builder()
            .dns(HttpDnsManager.okHttpDns())
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(store.cookieJar())
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    // Reason phrase limited to printable ASCII, with a fallback by status class.
    private fun reason(code: Int, message: String?): String {
        // For example, a 404 with a blank message becomes "ERROR", while a non-blank message such
        // as "Not Found" is kept.
        val raw = when {
            !message.isNullOrBlank() -> message
            code in 200..299 -> "OK"
            else -> "ERROR"
        }
        // Characters outside printable ASCII become spaces and the result is trimmed. So "OK\r"
        // becomes "OK", while a message made only of non-ASCII letters trims to empty and falls
        // back by status class.
        return raw.map { item ->
            if (item.code in 32..126) item else ' '
        }.joinToString("").trim().ifEmpty {
            if (code in 200..299) "OK" else "ERROR"
        }
    }

    // Headers that are not copied between the WebView and OkHttp.
    private fun isHopHeader(name: String): Boolean {
        // Names are compared case-insensitively, so "cookie" and "COOKIE" are both skipped.
        return name.equals("Cookie", true) ||
                name.equals("Host", true) ||
                name.equals("Connection", true) ||
                name.equals("Content-Length", true) ||
                name.equals("Accept-Encoding", true) ||
                name.equals("Keep-Alive", true) ||
                name.equals("Proxy-Connection", true) ||
                name.equals("Transfer-Encoding", true) ||
                name.equals("Upgrade", true)
    }

    /**
     * Carries a finished response from execute to the two intercept methods, with headers kept in
     * the order they were received.
     */
    private data class FetchResult(
        val mimeType: String,
        val encoding: String?,
        val code: Int,
        val reason: String,
        val headers: Map<String, String>,
        val stream: InputStream
    )

    /**
     * Pairs the OkHttp cookie jar with the raw Set-Cookie copy, both backed by one WebView
     * engine's cookie manager.
     */
    private interface WebCookieStore {
        fun cookieJar(): CookieJar
        fun saveSetCookies(url: String, headers: Headers)
    }

    /**
     * Both cookie paths use the X5 CookieManager singleton, which is looked up on every call.
     */
    private object X5CookieStore : WebCookieStore {
        override fun cookieJar(): CookieJar {
            return ManagerCookieJar(
                get = { url -> CookieManager.getInstance().getCookie(url) },
                set = { url, cookie -> CookieManager.getInstance().setCookie(url, cookie) },
                flush = { CookieManager.getInstance().flush() }
            )
        }

        override fun saveSetCookies(url: String, headers: Headers) {
            writeSetCookies(
                url = url,
                headers = headers,
                setCookie = { target, cookie -> CookieManager.getInstance().setCookie(target, cookie) },
                flush = { CookieManager.getInstance().flush() }
            )
        }
    }

    /**
     * Same pairing as the X5 store, but backed by the platform android.webkit CookieManager.
     */
    private object SystemCookieStore : WebCookieStore {
        override fun cookieJar(): CookieJar {
            return ManagerCookieJar(
                get = { url -> android.webkit.CookieManager.getInstance().getCookie(url) },
                set = { url, cookie -> android.webkit.CookieManager.getInstance().setCookie(url, cookie) },
                flush = { android.webkit.CookieManager.getInstance().flush() }
            )
        }

        override fun saveSetCookies(url: String, headers: Headers) {
            writeSetCookies(
                url = url,
                headers = headers,
                setCookie = { target, cookie ->
                    android.webkit.CookieManager.getInstance().setCookie(target, cookie)
                },
                flush = { android.webkit.CookieManager.getInstance().flush() }
            )
        }
    }

    /**
     * Each Set-Cookie value is passed unchanged under the request URL. For example, two Set-Cookie
     * headers give two setCookie calls and a single flush, while a response with none never
     * flushes.
     */
    private fun writeSetCookies(
        url: String,
        headers: Headers,
        setCookie: (String, String) -> Unit,
        flush: () -> Unit
    ) {
        var stored = false
        for (index in 0 until headers.size()) {
            val name = headers.name(index)
            val value = headers.value(index)
            if (name.equals("Set-Cookie", true)) {
                setCookie(url, value)
                stored = true
            }
        }
        if (stored) {
            flush()
        }
    }

    private class ManagerCookieJar(
        private val get: (String) -> String?,
        private val set: (String, String) -> Unit,
        private val flush: () -> Unit
    ) : CookieJar {
        /**
         * The manager returns a header string such as "a=1; b=2". It is split at semicolons and
         * each part is parsed against the request URL; parts that Cookie.parse rejects are
         * dropped.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val value = get(url.toString())
            if (TextUtils.isEmpty(value)) {
                return emptyList()
            }
            // The non-null assertion relies on the isEmpty check above, which also covers null.
            return value!!.split(";").mapNotNull { item ->
                Cookie.parse(url, item.trim())
            }
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each cookie is written with its domain, path and expiry attributes.
            cookies.forEach { cookie ->
                set(url.toString(), cookie.toString())
            }
            // Flushing happens once per response, and only when at least one cookie was written.
            if (cookies.isNotEmpty()) {
                flush()
            }
        }
    }
}
