/*
 * Keeps one JSON record in the app's cache under SP_KEY, holding the day, the last counter
 * readings and the ten running totals. Both getTodayTrafficDetail and clearTodayTraffic go through
 * sample. sample reads the record, works out the bytes since the last reading, adds them to
 * today's totals or resets them, and saves the record back. Readings therefore share that record,
 * and sample takes them one at a time.
 */
package com.talderia.core.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Process
import com.peltafen.utils.utils.SpUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's traffic of this app. Each reading takes the app's byte counters since boot and adds what
 * came since the last reading to today's totals, under the network in use and foreground (readings
 * are taken from the app's screens).
 */
object AppTrafficMonitor {

    private const val SP_KEY = "app_traffic_today"

    /**
     * rxTotal and txTotal add only the network split. The Fg and Bg fields count the same bytes
     * again, so adding them in would count bytes twice.
     */
    class TrafficDetail(
        val rxWifi: Long, val txWifi: Long,
        val rxMobile: Long, val txMobile: Long,
        val rxOther: Long, val txOther: Long,
        val rxFg: Long, val txFg: Long,
        val rxBg: Long, val txBg: Long
    ) {
        val rxTotal: Long get() = rxWifi + rxMobile + rxOther
        val txTotal: Long get() = txWifi + txMobile + txOther
    }

    private val FIELDS = listOf("rxWifi", "txWifi", "rxMobile", "txMobile", "rxOther", "txOther", "rxFg", "txFg", "rxBg", "txBg")

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())

    private fun networkName(context: Context): String {
        // Without the service or an active network the bytes go under Other, and Wifi wins when a
        // network has both transports. The returned name is spliced into the field keys, e.g. "rx"
        // + "Wifi" = "rxWifi", so it must match an entry of FIELDS.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "Other"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "Other"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Other"
        }
    }

    /**
     * Synchronized because two readings at once would read the same lastRx and add the same bytes
     * twice, or one's save would overwrite the other's.
     */
    @Synchronized
    private fun sample(context: Context, clear: Boolean): JSONObject {
        val uid = Process.myUid()
        // A negative reading, as when the counters are unsupported, is treated as 0.
        val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        val stored = SpUtils.getCacheString(context, SP_KEY)
        // A missing or unparsable record gives an empty object, which has no totals and no last
        // readings.
        val json = runCatching { JSONObject(stored) }.getOrDefault(JSONObject())
        // A clear is treated like a new day, so the totals start from 0.
        val sameDay = json.optString("day") == today() && !clear
        // After a reboot the counters start again from 0: all of them are new then.
        val dRx = if (json.has("lastRx") && rx >= json.optLong("lastRx")) rx - json.optLong("lastRx") else rx
        // E.g. lastTx 5000 and tx 8000 give 3000. After a reboot tx 1200 is below 5000, so all
        // 1200 count, and with no lastTx the whole count since boot is added.
        val dTx = if (json.has("lastTx") && tx >= json.optLong("lastTx")) tx - json.optLong("lastTx") else tx
        val result = JSONObject()
        // Copies only the ten totals; day, lastRx and lastTx are written afresh below.
        FIELDS.forEach { result.put(it, if (sameDay) json.optLong(it) else 0L) }
        // On a clear the delta is dropped, but lastRx and lastTx are still saved below, so bytes
        // from before the clear never reach the new totals.
        if (!clear) {
            val net = networkName(context)
            result.put("rx$net", result.optLong("rx$net") + dRx)
            result.put("tx$net", result.optLong("tx$net") + dTx)
            // Every delta is added to the foreground totals; rxBg and txBg are only carried over
            // from the record.
            result.put("rxFg", result.optLong("rxFg") + dRx)
            result.put("txFg", result.optLong("txFg") + dTx)
        }
        result.put("day", today())
        result.put("lastRx", rx)
        result.put("lastTx", tx)
        SpUtils.saveCacheString(context, SP_KEY, result.toString())
        return result
    }

    fun getTodayTrafficDetail(context: Context): TrafficDetail {
        val j = sample(context.applicationContext, false)
        return TrafficDetail(
            j.optLong("rxWifi"), j.optLong("txWifi"), j.optLong("rxMobile"), j.optLong("txMobile"),
            j.optLong("rxOther"), j.optLong("txOther"), j.optLong("rxFg"), j.optLong("txFg"),
            j.optLong("rxBg"), j.optLong("txBg")
        )
    }

    /** Starts today's totals again from 0. */
    fun clearTodayTraffic(context: Context) {
        sample(context.applicationContext, true)
    }

    /** e.g. 512 B, 1.50 KB, 2.00 MB. */
    fun formatBytes(bytes: Long): String = when {
        // At the boundaries 1023 gives "1023 B" and 1024 gives "1.00 KB"; Locale.US keeps a dot as
        // the decimal separator.
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.2f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024)
        else -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024 / 1024)
    }
}
