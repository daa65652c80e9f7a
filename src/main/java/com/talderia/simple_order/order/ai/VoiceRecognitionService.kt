/*
 * Streams microphone audio into a speech recognizer and reports progress through a listener.
 * startRecognition configures a fresh recognizer, registers result and error callbacks, starts the
 * session and only then opens the microphone. A background thread reads 40 ms chunks from the
 * microphone, flags the first loud chunk as speech and writes every chunk to the recognizer. The
 * result callbacks keep the latest recognized text in accumulatedText, and on the final frame or
 * an error they call stopRecognition themselves. isRecording guards start and stop, while
 * cancelRecognition tears down in either state and drops the recognizer and listener.
 */
package com.talderia.simple_order.order.ai

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.iflytek.sparkchain.core.asr.ASR
import com.iflytek.sparkchain.core.asr.AsrCallbacks
import com.peltafen.common.utils.LogUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 语音识别服务
 * 封装讯飞语音识别功能
 */
class VoiceRecognitionService {
    /**
     * Created fresh on each startRecognition; cancelRecognition sets it to null, while
     * stopRecognition keeps it.
     */
    private var mAsr: ASR? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Set true only after the session has started; the write thread's loop reads it, and the stop,
     * cancel and failed-start paths clear it.
     */
    private var isRecording = false
    private var writeThread: Thread? = null
    /**
     * Kept separate from isRecording so stopAudioRecording can end the write loop before
     * isRecording is cleared.
     */
    private val isWriting = AtomicBoolean(false)
    
    // 累积识别文字
    private val accumulatedText = StringBuilder()
    
    // 当前句子识别文字
    private val currentSentence = StringBuilder()
    
    // 是否已上报说话状态（仅在首次检测到说话时上报）
    private var hasReportedVoice = false
    
    // 回调接口
    private var listener: VoiceRecognitionListener? = null
    
    // 音频配置
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Lower bound for the AudioRecord buffer; startAudioRecording uses the platform minimum
     * instead when that is larger.
     */
    private val bufferSize = 5 * 1024 // 5KB
    
    /**
     * 开始语音识别
     * @param listener 回调接口
     */
    fun startRecognition(listener: VoiceRecognitionListener) {
        // A second call while a session runs is ignored, and the listener gets no callback.
        if (isRecording) {
            return
        }
        
        // 检查 SDK 是否已初始化
        if (!SparkChainManager.isInitialized()) {
            // Fails before any state is touched, so a previous listener and recognizer stay in
            // place.
            listener.onStartFailed(-1, "SDK 未初始化，请先初始化 SparkChain SDK")
            return
        }
        
        // Stored for the recording thread and for stop or cancel errors; the callbacks below use
        // the captured parameter directly.
        this.listener = listener
        
        try {
            // 初始化 ASR
            mAsr = ASR().apply {
                language("zh_cn")        // 语言：中文
                domain("iat")            // 垂直领域：日常用语
                accent("mandarin")       // 方言：普通话
                ptt(true)                // 自动标点（开启标点返回）
                vadEos(10000)           // 静音超时时间
                // 开启流式识别输出
                dwa("wpgs")
            }
            
            // 重置识别文字
            accumulatedText.clear()
            currentSentence.clear()
            // Clearing both buffers and the speech flag here means text from a finished session
            // survives stopRecognition until the next start.
            hasReportedVoice = false // 重置语音检测状态
            
            // 注册识别回调
            mAsr?.registerCallbacks(object : AsrCallbacks {
                override fun onResult(result: ASR.ASRResult?, usrTag: Any?) {
                    result ?: return
                    
                    // 获取字段值，失败时重试一次
                    val bestMatchText = try {
                        // The property is read up to twice through the elvis chain; an exception
                        // triggers one more read, and if that also fails the text falls back to an
                        // empty string.
                        result.bestMatchText ?: result.bestMatchText ?: ""
                    } catch (e: Exception) {
                        try { result.bestMatchText ?: "" } catch (e2: Exception) { "" }
                    }
                    val status = try {
                        result.status
                    } catch (e: Exception) {
                        try { result.status } catch (e2: Exception) { -1 }
                    }
                    
                    // A status that could not be read becomes -1 and goes to the else branch,
                    // which treats it like an intermediate result.
                    when (status) {
                        0 -> {
                            // 首帧结果 - 开始说话
                            // 不上报，等待中间结果
                        }
                        1 -> {
                            // 中间结果 - 包含识别内容
                            if (bestMatchText.isNotEmpty()) {
                                // 更新累积文字
                                accumulatedText.clear()
                                // Each intermediate result replaces the buffer instead of
                                // appending to it, so the buffer always holds the latest text the
                                // recognizer sent.
                                accumulatedText.append(bestMatchText)
                                // 上报中间结果
                                listener.onResult(bestMatchText)
                            }
                        }
                        // The final frame is reported once, and then the session is stopped from
                        // inside the callback; the isRecording check in stopRecognition turns a
                        // later stop by the caller into a no-op.
                        2 -> {
                            // 最后一帧结果 - 识别完成
                            // 最后一帧为空时使用累积的文字作为最终结果
                            val finalText = if (bestMatchText.isNotEmpty()) {
                                bestMatchText
                            } else {
                                // For example, if status 1 delivered some text and status 2
                                // arrives empty, that earlier text is reported as final.
                                accumulatedText.toString()
                            }
                            
                            // 更新累积文字
                            if (finalText.isNotEmpty()) {
                                accumulatedText.clear()
                                accumulatedText.append(finalText)
                            }
                            
                            // 上报最终结果
                            listener.onComplete(finalText)
                            
                            // 停止录音（不清空累积文字）
                            stopRecognition()
                        }
                        else -> {
                            // 其他状态，尝试获取文字
                            if (bestMatchText.isNotEmpty()) {
                                accumulatedText.clear()
                                accumulatedText.append(bestMatchText)
                                listener.onResult(bestMatchText)
                            }
                        }
                    }
                }
                
                // Errors are logged and forwarded with their code and message, and then the
                // session is stopped without cancelling, so the accumulated text is kept.
                override fun onError(error: ASR.ASRError?, usrTag: Any?) {
                    error ?: return
                    
                    // 获取字段值，失败时重试一次
                    val code = try {
                        error.code
                    } catch (e: Exception) {
                        try { error.code } catch (e2: Exception) { -1 }
                    }
                    val errMsg = try {
                        // Uses the same read-then-retry pattern as the result fields, defaulting
                        // to a generic message.
                        error.errMsg ?: error.errMsg ?: "未知错误"
                    } catch (e: Exception) {
                        try { error.errMsg ?: "未知错误" } catch (e2: Exception) { "未知错误" }
                    }
                    
                    LogUtil.e("VoiceRecognition", Exception("识别错误: code=$code, msg=$errMsg"))
                    
                    // 上报错误
                    listener.onError(code, errMsg)
                    
                    // 停止录音
                    stopRecognition()
                }
            })
            
            // 启动会话
            val ret = mAsr?.start("voice_recognition") ?: -1
            
            // A non-zero return, or -1 when no recognizer exists, aborts before the microphone is
            // opened and leaves isRecording false.
            if (ret != 0) {
                listener.onStartFailed(ret, "启动会话失败，错误码: $ret")
                return
            }
            
            isRecording = true
            
            // 启动音频录制线程
            startAudioRecording()
            
            // 再次检查，确保录制没有被立即停止
            if (!isRecording) {
                // 录制被停止，不报告成功
                return
            }
            
            // startAudioRecording reports its own onStartFailed and clears isRecording on failure,
            // so this check stops one start from producing both a failure and a success callback.
            listener.onStartSuccess()
            
        } catch (e: Exception) {
            LogUtil.e("VoiceRecognition", e)
            listener.onStartFailed(-1, "启动录音失败: ${e.message}")
            isRecording = false
        }
    }
    
    /**
     * 启动音频录制
     */
    private fun startAudioRecording() {
        try {
            // 获取最小缓冲区大小
            val minBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            )
            
            // If the platform minimum is below 5120 bytes, 5120 is used, and a larger minimum is
            // used as is; a negative error code from getMinBufferSize also yields 5120.
            val actualBufferSize = if (minBufferSize > bufferSize) minBufferSize else bufferSize
            
            // 创建 AudioRecord
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                actualBufferSize
            )
            
            // A recorder that did not initialize is released, together with the session that has
            // already started, before the failure is reported.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                isRecording = false
                releaseFailedStart()
                listener?.onStartFailed(-1, "AudioRecord 初始化失败")
                return
            }
            
            // 开始录制
            audioRecord?.startRecording()
            
            // Must be set before the thread starts, or the loop condition would exit at once.
            isWriting.set(true)
            writeThread = Thread {
                // At 16000 samples per second, 16-bit mono is 32000 bytes per second, so 1280
                // bytes is 640 samples, or 40 ms.
                val buffer = ByteArray(1280) // 每次读取 1280 字节（约 40ms 音频）
                
                // The loop ends when stopAudioRecording clears isWriting, when isRecording drops,
                // on a negative read or on any exception.
                while (isWriting.get() && isRecording) {
                    try {
                        val readSize = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                        
                        // Short reads are trimmed with copyOf, so the recognizer never receives
                        // leftover bytes from an earlier chunk.
                        if (readSize > 0) {
                            // 检测是否开始说话（仅在首次检测到时上报）
                            if (!hasReportedVoice && isVoiceDetected(buffer, readSize)) {
                                // Checked and set on this thread and reset only by
                                // startRecognition, so onVoiceDetected fires at most once per
                                // start, and it fires on the recording thread.
                                hasReportedVoice = true
                                listener?.onVoiceDetected()
                            }
                            
                            // 写入音频数据
                            val ret = mAsr?.write(if (readSize == buffer.size) buffer else buffer.copyOf(readSize)) ?: -1
                            
                            // A failed write is only logged; the loop keeps reading and writing
                            // later chunks.
                            if (ret != 0) {
                                LogUtil.e("VoiceRecognition", Exception("写入音频数据失败，错误码: $ret"))
                            }
                        } else if (readSize < 0) {
                            // A negative read is an AudioRecord error code; the loop exits, but
                            // the recorder and the session stay open until stop or cancel.
                            LogUtil.e("VoiceRecognition", Exception("读取音频数据失败，错误码: $readSize"))
                            break
                        }
                        
                        // 未读到数据时短暂暂停，避免过度占用 CPU
                        if (readSize == 0) Thread.sleep(40) // 约 40ms
                        
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag set by stopAudioRecording and then leaves
                        // the loop.
                        Thread.currentThread().interrupt()
                        break
                    } catch (e: Exception) {
                        LogUtil.e("VoiceRecognition", e)
                        break
                    }
                }
            }
            writeThread?.start()
            
        } catch (e: Exception) {
            LogUtil.e("VoiceRecognition", e)
            isRecording = false
            releaseFailedStart()
            listener?.onStartFailed(-1, "启动音频录制失败: ${e.message}")
        }
    }
    
    /**
     * Runs when the microphone cannot start after the session already has; it cancels the
     * recognizer and logs any error instead of rethrowing, so the failure report still goes out.
     */
    private fun releaseFailedStart() {
        try {
            audioRecord?.release()
            audioRecord = null
            mAsr?.stop(true)
        } catch (e: Exception) {
            LogUtil.e("VoiceRecognition", e)
        }
    }
    
    /**
     * 检测是否有语音输入
     * @param buffer 音频数据
     * @param length 数据长度
     * @return true 表示检测到语音
     */
    private fun isVoiceDetected(buffer: ByteArray, length: Int): Boolean {
        // 将字节数组转换为短整型数组
        val shortArray = ShortArray(length / 2)
        var offset = 0
        var i = 0
        while (i < shortArray.size) {
            // Samples are little-endian: the high byte keeps its sign and the low byte is masked
            // to 0..255, so bytes 0x10 then 0xFF give -240; an odd trailing byte is ignored.
            shortArray[i] = ((buffer[offset + 1].toInt() shl 8) or (buffer[offset].toInt() and 0xFF)).toShort()
            offset += 2
            i++
        }
        
        // 计算音频能量（RMS - 均方根）
        var sum = 0.0
        var maxAmplitude = 0
        for (sample in shortArray) {
            maxAmplitude = maxOf(maxAmplitude, kotlin.math.abs(sample.toInt()))
            // Short times Short is computed as Int, and the largest square, 32768 squared, still
            // fits.
            sum += sample * sample
        }
        
        // If fewer than two bytes were read, the array is empty and rms becomes NaN; both checks
        // below then fail, so no speech is reported.
        val rms = kotlin.math.sqrt(sum / shortArray.size)
        
        // 检测阈值：RMS 超过 500 或最大振幅超过 1500（约 4.5% 的最大值）
        val rmsThreshold = 500.0
        val amplitudeThreshold = 1500
        
        // Either test alone is enough: a chunk of constant 600s passes on RMS, and a single sample
        // of 2000 among silence passes on peak.
        return rms >= rmsThreshold || maxAmplitude >= amplitudeThreshold
    }
    
    /**
     * 停止语音识别
     * 注意：不清空累积的识别文字
     */
    fun stopRecognition() {
        // Repeated calls, including the ones from the final-result and error callbacks, return
        // here once the session is down.
        if (!isRecording) {
            return
        }
        
        // Audio capture is stopped first, so no more chunks are written after the recognizer is
        // told to finish.
        try {
            // 停止音频录制
            stopAudioRecording()
            
            // 停止识别（非取消模式）
            mAsr?.stop(false)
            
            isRecording = false
            // 注意：不清空 accumulatedText 和 currentSentence，保留识别结果
            
        } catch (e: Exception) {
            LogUtil.e("VoiceRecognition", e)
            listener?.onError(-1, "停止录音失败: ${e.message}")
            isRecording = false
        }
    }
    
    /**
     * 取消语音识别
     */
    fun cancelRecognition() {
        // Even when idle, cancel still releases any recorder, cancels a recognizer kept from a
        // self-stopped session and drops both references, ignoring errors.
        if (!isRecording) {
            try {
                stopAudioRecording()
                mAsr?.stop(true)
                mAsr = null
                listener = null
            } catch (e: Exception) {
                // 忽略错误
            }
            return
        }
        
        try {
            // 停止音频录制
            stopAudioRecording()
            
            // 取消识别
            mAsr?.stop(true)
            
            // 清理 mAsr 引用
            mAsr = null
            listener = null
            isRecording = false
            
        } catch (e: Exception) {
            LogUtil.e("VoiceRecognition", e)
            // The error goes to the listener before the reference is cleared on the next line.
            listener?.onError(-1, "取消录音失败: ${e.message}")
            // 出错时也清理引用
            listener = null
            isRecording = false
        }
    }
    
    /**
     * 停止音频录制
     */
    private fun stopAudioRecording() {
        // The flag is cleared before the interrupt, so a thread that is not sleeping leaves at its
        // next loop check.
        isWriting.set(false)
        
        // 等待写入线程结束
        writeThread?.interrupt()
        // The wait is capped at 500 ms, and after that the recorder is stopped and released either
        // way.
        writeThread?.join(500) // 最多等待 500ms
        
        writeThread = null
        
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }
    
}
