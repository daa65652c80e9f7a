/*
 * Sends DNS lookups for the app's own domains through the Alibaba HttpDNS SDK and leaves every
 * other host to the system resolver. configure only stages settings. initializeAfterConsent
 * applies them: it initializes the SDK once, pre-resolves known hosts and starts the proxy. A host
 * qualifies when it matches a built-in suffix or an extra suffix; extra suffixes come from a JSON
 * config string, are persisted in shared preferences and are read back on initialize. okHttpDns
 * adapts lookup for OkHttp, and lookup merges HttpDNS answers with system DNS results.
 */
package com.talderia.core.httpdns

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.InitConfig
import com.alibaba.sdk.android.httpdns.Region
import com.alibaba.sdk.android.httpdns.RequestIpType
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.MpsUrlConstants
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale
import okhttp3.Dns
import org.json.JSONArray

object HttpDnsManager {

    private const val TAG = "HttpDns"
    private const val TIMEOUT_MILLIS = 2000
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the lifetime of cached IPs passed to setEnableCacheIp.
     */
    private const val CACHE_MILLIS = 24 * 60 * 60 * 1000L
    private const val ENABLE_HTTPS = false

    private val builtinSuffixes = listOf(
        "retail-one.example",
        "retail-two.example",
        "retail-three.example"
    )

    private val extraPreResolveHosts = listOf(
        "ssr.retail-three.example",
        "ssr.retail-one.example",
        "h5-app.retail-one.example",
        "h5-share.retail-one.example",
        "neobill.retail-one.example",
        "pre-neobill.retail-one.example",
        "panshi-on.retail-two.example",
        "panshi-ceshi.retail-two.example",
        "pscommon.retail-two.example"
    )

    /**
     * Checks only the shape of four dot-separated groups of one to three digits, so IPv4 literals
     * are not sent to HttpDNS.
     */
    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    private data class PendingConfig(
        val context: Context,
        val accountId: String,
        val secretKey: String?
    )

    private var appContext: Context? = null
    @Volatile private var accountId: String = ""
    @Volatile private var pendingConfig: PendingConfig? = null
    /**
     * accountId is written before this flag, so a thread that reads initialized as true also sees
     * the account id.
     */
    @Volatile private var initialized = false

    @Volatile private var extraSuffixes: List<String> = emptyList()

    fun okHttpDns(): Dns = Dns { host -> lookup(host) }

    fun configure(
        context: Context,
        accountId: String?,
        secretKey: String?
    ) {
        val id = accountId?.trim().orEmpty()
        // Nothing is initialized here. A later call replaces the staged config until
        // initializeAfterConsent applies it.
        pendingConfig = PendingConfig(context.applicationContext, id, secretKey)
    }

    fun initializeAfterConsent() {
        // Without a prior configure call this does nothing.
        val pending = pendingConfig ?: return
        initialize(pending)
    }

    private fun initialize(pending: PendingConfig) {
        val context = pending.context
        val id = pending.accountId
        appContext = context
        // Runs before the guard, so every call refreshes appContext and the cached suffixes, even
        // a repeat call after a successful init.
        extraSuffixes = readCachedSuffixes(context)
        if (id.isEmpty() || initialized) {
            if (id.isEmpty()) Log.w(TAG, "skip init: httpdns.accountId is empty")
            return
        }
        try {
            val builder = InitConfig.Builder()
                .setRegion(Region.DEFAULT)
                .setContext(context.applicationContext)
            pending.secretKey?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setSecretKey(it) }
            HttpDns.init(
                id,
                builder
                    .setEnableHttps(ENABLE_HTTPS)
                    .setTimeoutMillis(TIMEOUT_MILLIS)
                    .setEnableCacheIp(true, CACHE_MILLIS)
                    .setEnableExpiredIp(true)
                    .setNotUseHttpDnsFilter { !shouldUseHttpDns(it) }
                    .build()
            )
            accountId = id
            initialized = true
            // Needs accountId to be set already, because preResolve looks up the service by it.
            preResolve()
            HttpDnsProxy.start()
            installWebViewProxy()
        } catch (e: Exception) {
            Log.e(TAG, "init failed", e)
        }
    }

    fun handlesHost(host: String?): Boolean = initialized && shouldUseHttpDns(host)

    private fun lookup(hostname: String): List<InetAddress> {
        if (!initialized || !shouldUseHttpDns(hostname)) {
            return Dns.SYSTEM.lookup(hostname)
        }
        val service = HttpDns.getService(accountId)
        val result = try {
            // An SDK exception becomes null and is handled like an empty answer.
            service.getHttpDnsResultForHostSync(hostname, RequestIpType.auto)
        } catch (e: Exception) {
            Log.w(TAG, "resolve failed host=$hostname", e)
            null
        }
        val v4 = mutableListOf<InetAddress>()
        try {
            // Both IPv4 and IPv6 answers go into the same list. An invalid entry stops the loop,
            // but entries already added are kept.
            result?.ips?.forEach { addAddress(v4, it) }
            result?.ipv6s?.forEach { addAddress(v4, it) }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "invalid ip host=$hostname", e)
        }
        // The system lookup always runs, and any failure of it becomes an empty list.
        val local = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: Exception) {
            emptyList()
        }
        if (v4.isEmpty()) {
            Log.i(TAG, "host=$hostname fallback local dns sessionId=${service.sessionId}")
            // Throws only when neither HttpDNS nor the system returned an address.
            if (local.isEmpty()) throw UnknownHostException(hostname)
            return local
        }
        Log.i(TAG, "host=$hostname ips=${v4.joinToString { it.hostAddress ?: "" }} sessionId=${service.sessionId} ttl=${result?.ttl} expired=${result?.isExpired} fromDB=${result?.isFromDB}")
        // Append system-resolved addresses not already returned by HttpDNS
        val merged = v4.toMutableList()
        // HttpDNS addresses come first. For example, HttpDNS [A, B] and system [B, C] give [A, B,
        // C].
        local.forEach { ip -> if (v4.none { it.hostAddress == ip.hostAddress }) merged += ip }
        return merged
    }

    /**
     * Expects a JSON array of strings. Blank or unparsable input leaves the suffixes unchanged,
     * while "[]" clears them and persists the empty list.
     */
    fun updateExtraSuffixesFromConfig(value: String?) {
        if (value.isNullOrBlank()) return
        val list = try {
            val arr = JSONArray(value)
            // optString turns non-string items into their string form, and empty items are
            // dropped.
            buildList<String> { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotEmpty() }?.let(::add) }
        } catch (e: Exception) {
            Log.w(TAG, "suffix config parse failed", e); return
        }
        updateExtraSuffixes(list)
    }

    fun installWebViewProxy() {
        if (!initialized) return
        HttpDnsProxy.install()
    }

    private fun addAddress(dst: MutableList<InetAddress>, ip: String?) {
        if (ip.isNullOrBlank()) return
        // Throws UnknownHostException when the string is not a valid address, which is caught in
        // lookup.
        dst += InetAddress.getByName(ip)
    }

    private fun preResolve() {
        // Entries may be URLs or bare domains, and hostOf reduces each to a host. Extra suffixes
        // are pre-resolved as hosts in their own right.
        val hosts = (listOf(
            MpsUrlConstants.domain,
            MpsUrlConstants.API_SERVER_DOMAIN,
            MpsUrlConstants.imgDomain,
            MpsUrlConstants.API_SERVER_URL_H5,
            MpsUrlConstants.API_SERVER_URL_H5_SPECIAL,
            MpsUrlConstants.API_SIMPLE_URL_H5_SHARE,
            MpsUrlConstants.HOST_SEARCH_URL
        ) + extraPreResolveHosts + extraSuffixes)
            .mapNotNull(::hostOf)
            .filter(::shouldUseHttpDns)
            .distinct()
        if (hosts.isEmpty()) return
        HttpDns.getService(accountId).setPreResolveHosts(ArrayList(hosts))
        Log.i(TAG, "preResolve $hosts")
    }

    private fun shouldUseHttpDns(host: String?): Boolean {
        // Rejects blank hosts, localhost, IPv6 literals or host:port values (anything with ':'),
        // and IPv4 literals.
        if (host.isNullOrBlank() || host.equals("localhost", true)) return false
        val lower = host.lowercase(Locale.ROOT)
        if (":" in lower || IPV4.matches(lower)) return false
        return matches(lower, builtinSuffixes) || matches(lower, extraSuffixes)
    }

    private fun updateExtraSuffixes(suffixes: List<String>) {
        val next = normalizeSuffixes(suffixes)
        extraSuffixes = next
        // Persisted only after initialize has set appContext. Before that the change lives in
        // memory only.
        appContext?.let { SpUtils.putList(it, "app_httpdns_suffixes", ArrayList(next)) }
        Log.i(TAG, "extra suffixes $next")
        // Re-runs pre-resolution so the new suffixes are queried.
        if (initialized) preResolve()
    }

    private fun readCachedSuffixes(context: Context): List<String> = try {
        normalizeSuffixes(SpUtils.getList(context, "app_httpdns_suffixes"))
    } catch (e: Exception) {
        Log.w(TAG, "read suffix cache failed", e)
        emptyList()
    }

    private fun normalizeSuffixes(raw: List<String?>?): List<String> {
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.mapNotNull(::normalizeSuffix)
            .filterNot { builtinSuffixes.any { b -> b == it } }
            .toCollection(LinkedHashSet())
            .toList()
    }

    private fun normalizeSuffix(raw: String?): String? {
        raw ?: return null
        var s = raw.trim().lowercase(Locale.ROOT).ifEmpty { return null }
        // An unparsable URL becomes "" and is then rejected below.
        if ("://" in s) s = hostOf(s) ?: ""
        s = s.removePrefix("*.").trim('.')
        if (s.isEmpty() || s == "localhost" || ":" in s || "/" in s || IPV4.matches(s)) return null
        return s
    }

    /**
     * Matches either the exact host or a suffix at a dot boundary: "a.retail-one.example" matches,
     * but "xretail-one.example" does not.
     */
    private fun matches(host: String, suffixes: List<String>): Boolean =
        suffixes.any { host == it || host.endsWith(".$it") }

    private fun hostOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            URI(if ("://" in url) url else "https://$url").host
        } catch (e: Exception) {
            null
        }
    }
}
