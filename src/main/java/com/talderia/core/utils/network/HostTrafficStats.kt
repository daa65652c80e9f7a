/*
 * Keeps per-day byte totals for each host and path pair in memory and saves them as one JSON
 * string in shared preferences under a key holding the date. record, getTodayTopN and flushNow
 * call ensureLoaded before touching the counters (exportTodayCsv does so through getTodayTopN).
 * ensureLoaded reloads today's saved totals, or saves the previous day and starts empty when the
 * date has changed. Writes happen through maybeFlush at most once per 30 seconds, or through
 * flushNow on demand. clearToday resets both the memory and the saved copy.
 */
package com.talderia.core.utils.network

import android.content.Context
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.utils.utils.SpUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 按 (host + path) 的流量统计收集器。
 *
 * 维度：
 * - host: 域名
 * - path: urlPath
 *
 * 维度聚合指标：
 * - txBytes / rxBytes / count / fgBytes / bgBytes
 *
 * 存储：按天 key SP；进程结束后也可恢复。
 */
object HostTrafficStats {

    private const val SP_KEY_PREFIX = "host_traffic_stats_"
    private const val FLUSH_INTERVAL_MS = 30_000L
    /**
     * Limits the number of distinct host and path keys; once the limit is reached, traffic to new
     * keys is dropped while existing keys keep counting.
     */
    private const val MAX_BUCKET_SIZE = 500

    data class Stat(
        val key: String,
        val txBytes: Long,
        val rxBytes: Long,
        val count: Long,
        val fgBytes: Long,
        val bgBytes: Long
    ) {
        /**
         * Ranking value for getTodayTopN and the total column of the CSV.
         */
        val total: Long get() = txBytes + rxBytes
    }

    private class Counter {
        val tx = AtomicLong(0)
        val rx = AtomicLong(0)
        val count = AtomicLong(0)
        val fg = AtomicLong(0)
        val bg = AtomicLong(0)
    }

    private val buckets = ConcurrentHashMap<String, Counter>()
    /**
     * An empty value means nothing has been loaded yet, so ensureLoaded has no earlier day to
     * flush.
     */
    @Volatile private var loadedDateKey: String = ""
    /**
     * Starts at zero, so the first maybeFlush call writes immediately.
     */
    @Volatile private var lastFlushAt: Long = 0L

    fun record(context: Context?, host: String, path: String, txBytes: Long, rxBytes: Long, isForeground: Boolean) {
        // count only grows for calls that moved bytes; a negative side is treated as zero below.
        if (txBytes <= 0 && rxBytes <= 0) return
        val appCtx = context?.applicationContext ?: return
        ensureLoaded(appCtx)
        if (buckets.size >= MAX_BUCKET_SIZE && !buckets.containsKey(bucketKey(host, path))) return
        val counter = buckets.getOrPut(bucketKey(host, path)) { Counter() }
        if (txBytes > 0) counter.tx.addAndGet(txBytes)
        if (rxBytes > 0) counter.rx.addAndGet(rxBytes)
        counter.count.incrementAndGet()
        // Example: tx=200 and rx=-1 give a total of 200, which is added to fg or bg.
        val total = (if (txBytes > 0) txBytes else 0L) + (if (rxBytes > 0) rxBytes else 0L)
        if (isForeground) counter.fg.addAndGet(total) else counter.bg.addAndGet(total)
        maybeFlush(appCtx)
    }

    /**
     * Example: totals 900, 500 and 100 with n=2 return the 900 and 500 entries.
     */
    fun getTodayTopN(context: Context, n: Int = 20): List<Stat> {
        val appCtx = context.applicationContext
        ensureLoaded(appCtx)
        return buckets.entries.map { (key, counter) ->
            Stat(
                key = key,
                txBytes = counter.tx.get(),
                rxBytes = counter.rx.get(),
                count = counter.count.get(),
                fgBytes = counter.fg.get(),
                bgBytes = counter.bg.get()
            )
        }.sortedByDescending { it.total }.take(n)
    }

    /**
     * Sets loadedDateKey itself instead of calling ensureLoaded, and sets lastFlushAt so the next
     * timed flush waits a full interval.
     */
    fun clearToday(context: Context) {
        val appCtx = context.applicationContext
        buckets.clear()
        loadedDateKey = currentDateKey()
        lastFlushAt = System.currentTimeMillis()
        SpUtils.saveString(appCtx, spKey(loadedDateKey), "{}")
    }

    fun exportTodayCsv(context: Context): String {
        val stats = getTodayTopN(context, Int.MAX_VALUE)
        val sb = StringBuilder()
        sb.append("host_path,count,tx,rx,fg,bg,total\n")
        for (s in stats) {
            sb.append(escape(s.key)).append(',')
                .append(s.count).append(',')
                .append(s.txBytes).append(',')
                .append(s.rxBytes).append(',')
                .append(s.fgBytes).append(',')
                .append(s.bgBytes).append(',')
                .append(s.total).append('\n')
        }
        return sb.toString()
    }

    fun flushNow(context: Context) {
        val appCtx = context.applicationContext
        ensureLoaded(appCtx)
        flushInternal(appCtx)
    }

    private fun bucketKey(host: String, path: String): String {
        // Example: ("example.com", "") gives "example.com /".
        return "${host.ifBlank { "unknown" }} ${path.ifBlank { "/" }}"
    }

    private fun spKey(dateKey: String) = SP_KEY_PREFIX + dateKey

    private fun currentDateKey(): String {
        // Uses the device's default time zone, so the day boundary follows local time.
        return SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
    }

    @Synchronized
    private fun ensureLoaded(ctx: Context) {
        val dateKey = currentDateKey()
        if (loadedDateKey == dateKey) return

        // 切日：保存旧日数据，再加载新日数据。
        if (loadedDateKey.isNotEmpty()) {
            // loadedDateKey still holds the old date here, so the old day's totals are saved under
            // its own key before the buckets are cleared.
            flushInternal(ctx)
            buckets.clear()
        }
        loadedDateKey = dateKey

        // If the read fails or nothing is saved, the day starts with empty counters.
        val jsonStr = runCatching { SpUtils.getCacheString(ctx, spKey(dateKey)) }.getOrNull()
        if (jsonStr.isNullOrEmpty()) return

        runCatching {
            val json = JSONObject(jsonStr)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Entries that are not objects are skipped, and missing fields load as 0.
                val obj = json.optJSONObject(key) ?: continue
                val counter = Counter()
                counter.tx.set(obj.optLong("tx"))
                counter.rx.set(obj.optLong("rx"))
                counter.count.set(obj.optLong("c"))
                counter.fg.set(obj.optLong("fg"))
                counter.bg.set(obj.optLong("bg"))
                buckets[key] = counter
            }
        }
    }

    private fun maybeFlush(ctx: Context) {
        val now = System.currentTimeMillis()
        // The first check avoids taking the lock on most calls, and the second check inside the
        // lock lets only one caller claim each 30-second slot.
        if (now - lastFlushAt < FLUSH_INTERVAL_MS) return
        synchronized(this) {
            if (now - lastFlushAt < FLUSH_INTERVAL_MS) return
            lastFlushAt = now
        }
        flushInternal(ctx)
    }

    @Synchronized
    private fun flushInternal(ctx: Context) {
        runCatching {
            val json = JSONObject()
            for ((key, counter) in buckets) {
                json.put(key, JSONObject().apply {
                    put("tx", counter.tx.get())
                    put("rx", counter.rx.get())
                    put("c", counter.count.get())
                    put("fg", counter.fg.get())
                    put("bg", counter.bg.get())
                })
            }
            // The field names tx, rx, c, fg and bg must match the ones ensureLoaded reads. The
            // current date is used if nothing has been loaded yet.
            SpUtils.saveString(ctx, spKey(loadedDateKey.ifEmpty { currentDateKey() }), json.toString())
        }.onFailure {
            TLogService.logi("AppTraffic", "host_flush_error", "msg=${it.message}")
        }
    }

    private fun escape(s: String): String {
        // Fields containing a comma, a quote or a newline are wrapped in quotes, with inner quotes
        // doubled; for example, a"b becomes "a""b".
        if (!s.contains(',') && !s.contains('"') && !s.contains('\n')) return s
        return "\"" + s.replace("\"", "\"\"") + "\""
    }
}
