package com.talderia.core.utils.network

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Message
import android.os.Process
import java.util.Timer
import java.util.TimerTask

/**
 * Measures this app's network speed once a second while started, and posts each sample to the
 * handler: what 100 with the download speed as text ("12 kb/s"), what 101 with the upload speed
 * in kb/s as an Int.
 */
class NetWorkSpeedUtils(private val context: Context, private val handler: Handler) {

    private var timer: Timer? = null
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastTime = 0L

    fun startShowNetSpeed() {
        endNetSpeed()
        val uid = Process.myUid()
        lastRx = TrafficStats.getUidRxBytes(uid)
        lastTx = TrafficStats.getUidTxBytes(uid)
        lastTime = System.currentTimeMillis()
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    val rx = TrafficStats.getUidRxBytes(uid)
                    val tx = TrafficStats.getUidTxBytes(uid)
                    val now = System.currentTimeMillis()
                    val millis = (now - lastTime).coerceAtLeast(1)
                    val rxSpeed = ((rx - lastRx).coerceAtLeast(0) * 1000 / millis / 1024).toInt()
                    val txSpeed = ((tx - lastTx).coerceAtLeast(0) * 1000 / millis / 1024).toInt()
                    lastRx = rx
                    lastTx = tx
                    lastTime = now
                    handler.sendMessage(Message.obtain(handler, 100, "$rxSpeed kb/s"))
                    handler.sendMessage(Message.obtain(handler, 101, txSpeed))
                }
            }, 1000, 1000)
        }
    }

    fun endNetSpeed() {
        timer?.cancel()
        timer = null
    }
}
