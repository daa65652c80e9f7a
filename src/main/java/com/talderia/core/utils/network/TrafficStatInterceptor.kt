/*
 * An OkHttp interceptor that reads the declared body lengths of each request and response and
 * passes them to HostTrafficStats.record, together with the URL host, the encoded path and the
 * flag from foregroundProvider. Sizes come from the declared lengths, not from the bytes actually
 * sent or read.
 */
package com.talderia.core.utils.network

import android.content.Context
import com.alibaba.ha.adapter.service.tlog.TLogService
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 体积统计 Interceptor。
 *
 * 统计策略：
 * - tx：优先取请求体 contentLength（不可用则为 0）
 * - rx：优先取响应体 contentLength（chunked 无长度时为 -1，此时按 0 计）
 *
 * 归类：按 host + path 维度聚合（域名 + urlPath）。
 */
class TrafficStatInterceptor(
    private val appContext: Context,
    private val foregroundProvider: () -> Boolean = { true }
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // An unknown length (-1), a missing body or a thrown error all count as 0.
        val reqLen = runCatching { request.body()?.contentLength() ?: 0L }.getOrDefault(0L)
            .coerceAtLeast(0L)

        // If proceed throws, the exception propagates and nothing is recorded.
        val response = chain.proceed(request)
        // Only the declared length is read, so the response body stream stays unread for the
        // caller.
        val respLen = runCatching { response.body()?.contentLength() ?: -1L }.getOrDefault(-1L)
            .let { if (it < 0) 0L else it }

        // Recording errors are logged and swallowed, so statistics never fail the call.
        runCatching {
            val url = request.url()
            HostTrafficStats.record(
                context = appContext,
                host = url.host(),
                path = url.encodedPath(),
                txBytes = reqLen,
                rxBytes = respLen,
                isForeground = foregroundProvider()
            )
        }.onFailure {
            TLogService.logi("AppTraffic", "interceptor_error", "msg=${it.message}")
        }
        return response
    }
}
