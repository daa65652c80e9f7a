package com.talderia.core.utils.network

import com.peltafen.common.config.UrlConstants
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import kotlin.concurrent.thread

/** Pings hosts with the system's ping command, on a background thread. */
object PingUtils {

    /** Hosts checked when an upload fails: the app's backend and image server. */
    private fun checkHosts() = listOf(UrlConstants.domain, UrlConstants.imgDomain)
        .mapNotNull { runCatching { URI(it).host }.getOrNull() }.distinct()

    /** One reply line ([result]) from [ip], or the summary of [address] with the longest round trip [max] in ms. */
    class PingResult(
        val address: String,
        val ip: String? = null,
        val result: String? = null,
        val max: Long = 0
    )

    private fun run(address: String, count: Int, onLine: (String) -> Unit): Int {
        val process = ProcessBuilder("ping", "-c", count.toString(), "-W", "2", address).redirectErrorStream(true).start()
        BufferedReader(InputStreamReader(process.inputStream)).useLines { lines -> lines.forEach(onLine) }
        return process.waitFor()
    }

    private val IP_IN_REPLY = Regex("from ([^ :]+)")
    private val TIME_IN_REPLY = Regex("time=([0-9.]+)")

    /** Calls [listener] with one PingResult for each line ping prints (4 pings). */
    fun ping(address: String, listener: (Array<Any?>) -> Unit) {
        thread {
            try {
                run(address, 4) { line ->
                    listener(arrayOf(PingResult(address, IP_IN_REPLY.find(line)?.groupValues?.get(1), line)))
                }
            } catch (e: Exception) {
                listener(arrayOf(PingResult(address, null, e.message)))
            }
        }
    }

    /** Pings the check hosts in turn and calls [listener] once with one summary each. */
    fun ping(listener: (List<PingResult>) -> Unit, showLog: Boolean) {
        thread {
            val results = checkHosts().map { host ->
                var max = 0L
                try {
                    run(host, 3) { line ->
                        if (showLog) println(line)
                        TIME_IN_REPLY.find(line)?.let { max = maxOf(max, it.groupValues[1].toDouble().toLong()) }
                    }
                } catch (e: Exception) {
                    max = -1
                }
                PingResult(host, max = max)
            }
            listener(results)
        }
    }

    /** The URL's host in the form "https://host/" (the host starts at index 8). */
    fun getIP(url: String): String = "https://" + (runCatching { URI(url).host }.getOrNull() ?: url) + "/"

    /** 1-based position of the '/' numbered [index] (0-based) in [str], or 1 when there is none. */
    fun getPosition(str: String, index: Int): Int {
        var count = -1
        str.forEachIndexed { i, c ->
            if (c == '/' && ++count == index) return i + 1
        }
        return 1
    }
}
