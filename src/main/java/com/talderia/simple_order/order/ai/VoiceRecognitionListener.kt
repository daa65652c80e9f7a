package com.talderia.simple_order.order.ai

/**
 * 通用语音识别监听接口
 */
interface VoiceRecognitionListener {
    /**
     * 识别开始成功
     */
    fun onStartSuccess() {}
    
    /**
     * 识别开始失败
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    fun onStartFailed(errorCode: Int, errorMsg: String) {}
    
    /**
     * 检测到用户开始说话
     */
    fun onVoiceDetected() {}
    
    /**
     * 识别结果返回（部分结果）
     * @param text 识别到的文字
     */
    fun onResult(text: String)
    
    /**
     * 识别完成（最终结果）
     * @param text 识别到的文字
     */
    fun onComplete(text: String)
    
    /**
     * 识别错误
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    fun onError(errorCode: Int, errorMsg: String)
}
