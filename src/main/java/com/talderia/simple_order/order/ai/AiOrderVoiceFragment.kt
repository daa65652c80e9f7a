/*
 * Runs one speech recognition session from a single toggle button. A tap while idle initialises
 * SparkChainManager with the build's keys and starts VoiceRecognitionService. Partial results
 * replace the shown text as they arrive, and the final text goes to the host AiOrderActivity's
 * aiHandler if it is not empty. setRecording changes the recording flag and the button label
 * together, and an error or the end of recognition resets both.
 */
package com.talderia.simple_order.order.ai

import android.Manifest
import android.view.View
import android.widget.TextView
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.BuildConfig
import com.talderia.simple_order.R

/**
 * AI 开单的语音页：点按开始说话，再点结束；识别完成的文字交给 AiOrderHandler（scanStyle 2），出错时显示原因。
 */
class AiOrderVoiceFragment : BaseFragment() {

    private val voiceService = VoiceRecognitionService()
    /**
     * Set true only once the service reports a successful start, not at the moment of the tap.
     */
    private var recording = false

    override fun getLayoutId(): Int = R.layout.fragment_ai_order_voice

    override fun initView(view: View) {
        view.findViewById<TextView>(R.id.btn_voice).setOnClickListener {
            if (recording) voiceService.stopRecognition().also { setRecording(false) } else startVoice()
        }
    }

    @Permission(permissions = [Manifest.permission.RECORD_AUDIO], rejects = ["app需请求录音权限提供语音开单服务"])
    fun startVoice() {
        // Initialisation runs on every start, before the listener is registered.
        SparkChainManager.init(BuildConfig.SPARK_CHAIN_APP_ID, BuildConfig.SPARK_CHAIN_API_KEY, BuildConfig.SPARK_CHAIN_API_SECRET)
        showText("")
        voiceService.startRecognition(object : VoiceRecognitionListener {
            override fun onStartSuccess() = setRecording(true)

            override fun onStartFailed(errorCode: Int, errorMsg: String) = showError(errorMsg)

            override fun onResult(text: String) = showText(text)

            override fun onComplete(text: String) {
                setRecording(false)
                showText(text)
                // The text is dropped when the fragment is not attached to an AiOrderActivity or
                // its aiHandler is null.
                if (text.isNotEmpty()) (activity as? AiOrderActivity)?.aiHandler?.handleTextRecognition(text, needClear = false)
            }

            override fun onError(errorCode: Int, errorMsg: String) = showError(errorMsg)
        })
    }

    private fun showError(msg: String) {
        setRecording(false)
        // view?. makes these updates do nothing once the view has been destroyed.
        view?.findViewById<TextView>(R.id.tv_voice_tips)?.text = "语音识别失败：$msg"
        ToastUtils.showToast("语音识别失败：$msg")
    }

    private fun showText(text: String) {
        view?.findViewById<TextView>(R.id.tv_voice_text)?.text = text
    }

    private fun setRecording(on: Boolean) {
        recording = on
        view?.findViewById<TextView>(R.id.btn_voice)?.text = if (on) "说完了" else "点击说话"
        view?.findViewById<TextView>(R.id.tv_voice_tips)?.text = if (on) "正在聆听…" else ""
    }

    override fun onDestroyView() {
        // Cancelling here stops a running session when the view goes away.
        voiceService.cancelRecognition()
        super.onDestroyView()
    }
}
