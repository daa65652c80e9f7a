/*
 * Uploads local image files through OssUploadManager and gives back the remote address, or an
 * empty string when an upload fails. uploadPicture resets the shared minSpeed/maxSpeed, starts a
 * NetWorkSpeedUtils sampler that posts readings to mHandler, and then blocks on the upload. On
 * failure it runs a ping and builds a diagnostic text with the speed range and ping results. That
 * text goes either to the caller's errorLog or straight to SendMsgDingUtil. uploadPictures calls
 * uploadPicture once per existing file and folds each file's progress into one percentage for the
 * whole batch.
 */
package com.talderia.core.oss

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.GlobalApplication
import com.peltafen.common.downupload.OssUploadManager
import com.peltafen.common.utils.AppManager
import com.peltafen.res.TimeUtil
import com.talderia.core.utils.crash.SendMsgDingUtil
import com.talderia.core.utils.network.NetWorkSpeedUtils
import com.talderia.core.utils.network.PingUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

import kotlin.math.max
import kotlin.math.min

object OssUploadUtil {
    /**
     * Lowest and highest speed samples seen since the last uploadPicture reset them; 0 means no
     * sample has arrived yet.
     */
    var minSpeed: Int = 0
    var maxSpeed: Int = 0

    // Receives the speed samples posted by NetWorkSpeedUtils and keeps the min/max values
    val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            var speed = 0
            try {
                // If obj is not an Int, speed stays 0 and is still used as a sample.
                speed = msg.obj as Int
            } catch (e: Exception) {
            }
            if (msg.what == 101) {
                // The first sample seeds both bounds, because min against the reset value 0 would
                // never move minSpeed.
                if (minSpeed == 0) {
                    minSpeed = speed
                }

                if (maxSpeed == 0) {
                    maxSpeed = speed
                }

                minSpeed = min(minSpeed, speed)
                maxSpeed = max(maxSpeed, speed)
            }

            super.handleMessage(msg)
        }
    }

    fun uploadPictures(
        urls: List<String?>,
        urBack: (originUrl: String, uploadUrl: String) -> Unit,
        listener: (Int) -> Unit,
        subOriginal: Boolean = false
    ): Boolean {
        // This becomes false as soon as any upload returns an empty address; missing or null paths
        // are skipped and do not change it.
        var success: Boolean = true
        data class FailReason (
        val startTime: String = "",
        val pingStr: String = "",
        val errStack: String? = ""
        )
        // Only the most recent failure reported through errorLog is kept, and at most one message
        // is sent per batch.
        var failReason = FailReason()
        urls.forEachIndexed { i: Int, url: String? ->
            if (url != null) {

                val file = File(url)
                if (file.exists()) {
                    var max: Long = 0
                    urBack.invoke(
                        url,
                        uploadPicture(
                            url,
                            { progress, currentSize, totalSize ->
                                if (totalSize != 0L) {
                                    // Tracking the largest currentSize seen keeps the reported
                                    // progress from going backwards.
                                    max = max.coerceAtLeast(currentSize)
                                    val process = max * 1.0 / totalSize
                                    // Each file fills an equal share of the batch; for example,
                                    // with 4 urls, i = 1 and half uploaded, (1 + 0.5) * 100 / 4
                                    // gives 37.
                                    listener(((i + process) * 100 / urls.size).toInt())
                                } else {
                                    // total size unknown, avoid dividing by zero
                                    listener(i * 100 / urls.size)
                                }
                            },
                            { startTime, pingStr, errStack ->
                                failReason = FailReason(
                                    startTime,
                                    pingStr,
                                    errStack,
                                )
                            },
                            subOriginal
                        ).also { if (it.isEmpty()) success = false }
                    )
                }
            }
        }
        // The message is sent only when all three fields are non-empty, which means some upload's
        // failure callback has run.
        if (!failReason.startTime.isNullOrEmpty() && !failReason.pingStr.isNullOrEmpty() && !failReason.errStack.isNullOrEmpty()) {
            SendMsgDingUtil.sendNewMsg(failReason.startTime, failReason.pingStr, failReason.errStack, "pic_error")
        }
        return success
    }

    fun uploadPicture(
        url: String?,
        ossProgressCallback: OssUploadManager.OssProgressCallback? = null,
        errorLog: ((startTime: String, pingStr: String, errStack: String?) -> Unit)? = null,
        subOriginal: Boolean = false
    ): String {
        var result = ""
        // The counters are shared, so each call starts its speed range fresh.
        minSpeed = 0
        maxSpeed = 0
        val activity = AppManager.getAppManager()?.currentActivity()
        val activityName = activity?.javaClass?.simpleName

        val utils = NetWorkSpeedUtils(GlobalApplication.getContext(), mHandler)
        utils.startShowNetSpeed()

        var startTime = ""
        try {
            startTime = TimeUtil.getNowTime()
            TLogService.logi(
                "Business", "Product",
                "图片上传开始，activity:$activityName 时间：$startTime"
            )
            // This is a blocking call that returns the remote address; any exception it throws is
            // handled below, and result stays "".
            val uploadUrl: String = OssUploadManager.uploadImage(url, subOriginal, ossProgressCallback)
            TLogService.logi(
                "Business", "Product",
                "图片上传成功，activity:$activityName 时间：${TimeUtil.getNowTime()} 地址：$uploadUrl"
            )
            // The success path stops the sampler here, while the failure path stops it inside the
            // ping callback.
            utils.endNetSpeed()
            result = uploadUrl
        } catch (e: Exception) {
            TLogService.loge(
                "Business", "Product",
                "图片上传失败，activity:$activityName 时间：${TimeUtil.getNowTime()} 日志：${exception(e)}"
            )
            // The failure report is built only after the ping finishes, so the speed bounds
            // include samples taken while the ping ran.
            PingUtils.ping({ ping ->
                utils.endNetSpeed()
                var pingStr = "Ping : "
                ping.forEach {
                    pingStr += it.address + " : " + it.max + "ms" + "; \n"
                }

                val pingVal =
                    "activity:$activityName \n #### 开始时间：$startTime" + " \n #### 上传网速:$minSpeed" + "kb/s - $maxSpeed" + "kb/s" + " \n #### " + pingStr

                val errStack = e.message
                // A caller-supplied errorLog takes over reporting; otherwise each failed picture
                // sends its own message.
                if (errorLog != null) {
                    errorLog.invoke("图片上传失败", pingVal, errStack)
                } else {
                    SendMsgDingUtil.sendNewMsg("图片上传失败", pingVal, errStack, "pic_error")
                }
            }, false)
        }
        return result
    }

    /**
     * Returns the full printed stack trace as text, or null when no exception is given.
     */
    fun exception(t: Exception?): String? {
        t ?: return null
        val byteStream = ByteArrayOutputStream()
        // Closing the byte stream has no effect on its contents, so toString still returns
        // everything printed.
        byteStream.use {
            val printWrite = PrintStream(it)
            t.printStackTrace(printWrite)
        }
        return byteStream.toString()
    }

}
