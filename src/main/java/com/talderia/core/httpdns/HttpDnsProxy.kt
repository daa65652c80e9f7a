/*
 * Runs a local HTTP proxy on a loopback port and points WebView traffic at it, so that outbound
 * connections go to addresses returned by HttpDnsManager.okHttpDns().lookup. start must run before
 * install, because install reads the bound port and does nothing while it is still -1. The accept
 * thread hands each client socket to the shared cached executor. There, handle reads the request
 * head and then either tunnels a CONNECT request byte for byte or rewrites and forwards a plain
 * HTTP request. The same executor also runs the proxy-ready callbacks.
 */
package com.talderia.core.httpdns

import android.os.Build
import android.util.Log
import com.tencent.smtt.sdk.ProxyConfig
import com.tencent.smtt.sdk.ProxyController
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object HttpDnsProxy {

    private const val TAG = "HttpDns"
    /**
     * The cached pool adds a thread for each concurrent connection and reuses idle ones, and its
     * daemon threads do not keep the process alive.
     */
    internal val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "httpdns-proxy").apply { isDaemon = true }
    }

    @Volatile private var port: Int = -1

    fun start() {
        // This is a double check: the unlocked test skips the lock on repeat calls, and the locked
        // test stops two racing callers from binding two servers.
        if (port > 0) return
        synchronized(this) {
            if (port > 0) return
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress("127.0.0.1", 0))
            port = server.localPort
            thread(isDaemon = true, name = "httpdns-proxy-accept") {
                // This loop runs for the life of the process. A failed accept is logged and
                // retried, and the server socket is never closed.
                while (true) {
                    val client = try {
                        server.accept()
                    } catch (e: Exception) {
                        Log.w(TAG, "proxy accept failed", e)
                        continue
                    }
                    executor.execute { handle(client) }
                }
            }
            Log.i(TAG, "proxy listen 127.0.0.1:$port")
        }
    }

    fun install() {
        val p = port
        if (p <= 0) return
        // Both kernels get the same rule. The bypass rules keep requests to loopback itself from
        // being routed back through the proxy.
        val rule = "http://127.0.0.1:$p"
        // x5 内核
        try {
            val config = ProxyConfig.Builder()
                .addProxyRule(rule)
                .addBypassRule("localhost")
                .addBypassRule("127.0.0.1")
                .bypassSimpleHostnames()
                .build()
            // The ready callback runs on executor. Any throw is caught, so the system WebView path
            // below still runs.
            ProxyController.getInstance().setProxyOverride(config, executor) {
                Log.i(TAG, "x5 proxy ready")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "x5 proxy failed", t)
        }
        // 系统内核（API 28+），反射避免编译依赖
        installSystemProxy(rule)
    }

    private fun installSystemProxy(rule: String) {
        // Devices below API 28 are skipped. A missing class or method throws into the catch and is
        // only logged.
        if (Build.VERSION.SDK_INT < 28) return
        try {
            val configClz = Class.forName("android.webkit.ProxyConfig")
            val builderClz = Class.forName("android.webkit.ProxyConfig\$Builder")
            val builder = builderClz.getConstructor().newInstance()
            builderClz.getMethod("addProxyRule", String::class.java).invoke(builder, rule)
            builderClz.getMethod("addBypassRule", String::class.java).invoke(builder, "localhost")
            builderClz.getMethod("addBypassRule", String::class.java).invoke(builder, "127.0.0.1")
            builderClz.getMethod("bypassSimpleHostnames").invoke(builder)
            val config = builderClz.getMethod("build").invoke(builder)
            val pcClz = Class.forName("android.webkit.ProxyController")
            // getInstance is static, so invoke gets null as its receiver.
            val pc = pcClz.getMethod("getInstance").invoke(null)
            pcClz.getMethod(
                "setProxyOverride", configClz, Executor::class.java, Runnable::class.java
            ).invoke(pc, config, executor, Runnable { Log.i(TAG, "system webview proxy ready") })
        } catch (t: Throwable) {
            Log.w(TAG, "system webview proxy failed", t)
        }
    }

    // ---- server ----

    internal fun handle(client: Socket) {
        try { client.use { sock ->
            sock.soTimeout = 30_000
            sock.tcpNoDelay = true
            val input = sock.getInputStream()
            val output = sock.getOutputStream()

            val head = readHeader(input)
            // An empty head means the client closed the connection before sending anything.
            if (head.isEmpty()) return
            val lines = headerLines(head)
            val requestLine = lines.firstOrNull().orEmpty()

            if (requestLine.startsWith("CONNECT ", ignoreCase = true)) {
                // Tunnels may idle for a long time, so the client timeout is lifted before
                // relaying.
                sock.soTimeout = 0
                connectTunnel(requestLine, input, output)
            } else {
                forwardHttp(requestLine, head, input, output)
            }
        } } catch (e: Exception) {
            Log.w(TAG, "proxy handle failed", e)
        }
    }

    private fun connectTunnel(requestLine: String, input: InputStream, output: OutputStream) {
        // For "CONNECT example.com:8443 HTTP/1.1", host is example.com and port is 8443. A missing
        // or non-numeric port falls back to 443.
        val target = requestLine.split(" ").getOrNull(1).orEmpty()
        val host = target.substringBefore(':')
        val port = target.substringAfter(':', "443").toIntOrNull() ?: 443

        val upstream = open(host, port)
        if (upstream == null) {
            output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            output.flush()
            return
        }
        upstream.use { up ->
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            output.flush()
            up.soTimeout = 0
            up.tcpNoDelay = true
            val upIn = up.getInputStream()
            val upOut = up.getOutputStream()
            // Client-to-upstream bytes flow on this extra thread while the current thread copies
            // upstream-to-client. When upstream ends, join waits at most one second before use
            // closes the upstream socket.
            val pump = thread(isDaemon = true, name = "httpdns-proxy-up") {
                copy(input, upOut)
            }
            copy(upIn, output)
            pump.join(1000)
        }
    }

    private fun forwardHttp(requestLine: String, head: String, input: InputStream, output: OutputStream) {
        val parts = requestLine.split(" ")
        val method = parts.getOrNull(0).orEmpty()
        var uri = parts.getOrNull(1).orEmpty()
        // A missing version defaults to HTTP/1.1.
        val version = parts.getOrNull(2) ?: "HTTP/1.1"

        // If no host can be derived, the method returns without writing a reply, and handle closes
        // the client.
        val (host, port) = httpTarget(uri, head) ?: return
        val upstream = open(host, port)
        if (upstream == null) {
            output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            output.flush()
            return
        }

        // absolute-form -> origin-form
        if (uri.startsWith("http://", true) || uri.startsWith("https://", true)) {
            val slash = uri.indexOf('/', uri.indexOf("://") + 3)
            uri = if (slash >= 0) uri.substring(slash) else "/"
        }

        upstream.use { up ->
            up.soTimeout = 30_000
            val upOut = up.getOutputStream()
            val sb = StringBuilder()
            sb.append(method).append(' ').append(uri).append(' ').append(version).append("\r\n")
            for (line in headerLines(head).drop(1)) {
                // The client's other header lines are copied as they are; only Proxy-Connection
                // lines are dropped.
                if (line.isBlank() || line.startsWith("Proxy-Connection", true)) continue
                sb.append(line).append("\r\n")
            }
            // Connection: close asks upstream to end the response by closing, which is what lets
            // copy below return.
            sb.append("Connection: close\r\n\r\n")
            // ISO-8859-1 turns each char back into one byte, matching how readHeader decoded the
            // head.
            upOut.write(sb.toString().toByteArray(Charsets.ISO_8859_1))

            val contentLength = contentLength(head)
            // A body is relayed only when Content-Length is present, and exactly that many bytes
            // are sent.
            if (contentLength > 0) copyBytes(input, upOut, contentLength)
            upOut.flush()
            copy(up.getInputStream(), output)
        }
    }

    // ---- helpers ----

    private fun open(host: String, port: Int): Socket? {
        if (host.isBlank()) return null
        return try {
            // Each address is tried in order with a 10-second connect timeout. The first socket
            // that connects is returned, and failed sockets are closed.
            val addrs = HttpDnsManager.okHttpDns().lookup(host)
            for (addr in addrs) {
                val s = Socket()
                try {
                    s.connect(InetSocketAddress(addr, port), 10_000)
                    return s
                } catch (e: Exception) {
                    Log.w(TAG, "proxy connect $host ${addr.hostAddress} failed", e)
                    s.close()
                }
            }
            // The result is null when the list is empty or every address failed, and callers then
            // reply 502.
            null
        } catch (e: Exception) {
            Log.w(TAG, "proxy resolve $host failed", e)
            null
        }
    }

    private fun httpTarget(uri: String, head: String): HostPort? {
        if (uri.startsWith("http://", true) || uri.startsWith("https://", true)) {
            val authority = uri.substringAfter("://").substringBefore('/')
            val host = authority.substringBefore(':')
            val defaultPort = if (uri.startsWith("https://", true)) 443 else 80
            val port = authority.substringAfter(':', defaultPort.toString()).toIntOrNull() ?: defaultPort
            return HostPort(host, port)
        }
        // origin-form, fall back to Host header
        val hostHeader = headerLines(head).firstOrNull { it.startsWith("Host:", true) }
            ?.substringAfter(':')?.trim().orEmpty()
        if (hostHeader.isEmpty()) return null
        val host = hostHeader.substringBefore(':')
        val port = hostHeader.substringAfter(':', "80").toIntOrNull() ?: 80
        return HostPort(host, port)
    }

    private fun contentLength(head: String): Long =
        headerLines(head).firstOrNull { it.startsWith("Content-Length:", true) }
            ?.substringAfter(':')?.trim()?.toLongOrNull() ?: 0L

    private fun headerLines(head: String): List<String> =
        head.split("\r\n", "\n").map { it.trim('\r', ' ') }.filter { it.isNotEmpty() }

    private fun readHeader(input: InputStream): String {
        val max = 65_536
        val buf = ByteArray(max)
        var len = 0
        // Bytes are read one at a time so that nothing past the blank line is consumed. Reading
        // stops at CRLFCRLF, at end of stream, or at 64 KiB, and returns whatever arrived.
        while (len < max) {
            val b = input.read()
            if (b == -1) break
            buf[len++] = b.toByte()
            if (len >= 4 &&
                buf[len - 4] == '\r'.code.toByte() && buf[len - 3] == '\n'.code.toByte() &&
                buf[len - 2] == '\r'.code.toByte() && buf[len - 1] == '\n'.code.toByte()
            ) break
        }
        return String(buf, 0, len, Charsets.ISO_8859_1)
    }

    internal fun copy(from: InputStream, to: OutputStream) {
        try {
            // Bytes are copied until EOF, and a read or write error is treated as the end of that
            // direction.
            from.copyTo(to, 8192)
            to.flush()
        } catch (_: Exception) {
            // stream ends
        }
    }

    private fun copyBytes(from: InputStream, to: OutputStream, length: Long) {
        val buf = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            // Each read asks for no more than remaining, so bytes after the body stay in the
            // stream. An early EOF stops the copy with fewer bytes sent.
            val n = from.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) break
            to.write(buf, 0, n)
            remaining -= n
        }
    }

    private data class HostPort(val host: String, val port: Int)
}
