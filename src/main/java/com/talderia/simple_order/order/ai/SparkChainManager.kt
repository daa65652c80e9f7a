package com.talderia.simple_order.order.ai

import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig
import com.peltafen.common.GlobalApplication
import com.peltafen.common.utils.LogUtil

/**
 * 讯飞 SparkChain SDK 管理类
 * 用于统一管理 SDK 的初始化
 */
object SparkChainManager {

    private var isInitialized = false

    /**
     * 初始化讯飞 SparkChain SDK
     * 如果已经初始化过，不会重复初始化
     *
     * @param appId 应用ID
     * @param apiKey 接口密钥
     * @param apiSecret 接口密钥
     * @return true: 初始化成功, false: 初始化失败
     */
    fun init(appId: String, apiKey: String, apiSecret: String): Boolean {
        // Once init has succeeded, later calls return true and never use the new appId, apiKey or
        // apiSecret.
        if (isInitialized) {
            LogUtil.d("SparkChain: SDK 已经初始化")
            return true
        }

        try {
            val context = GlobalApplication.getContext()
            if (context == null) {
                LogUtil.e(
                    "SparkChain",
                    Exception("Context 为空，无法初始化 SDK")
                )
                return false
            }

            // 设置配置
            val coreConfig = SparkChainConfig.builder()
                .appID(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)

            // 初始化 SDK
            val result = SparkChain.getInst().init(context.applicationContext, coreConfig)

            // Only a result of 0 sets the flag; every failure path leaves it false, so the next
            // call tries again.
            if (result == 0) {
                isInitialized = true
                LogUtil.d("SparkChain: SDK 初始化成功")
                return true
            } else {
                LogUtil.e(
                    "SparkChain",
                    Exception("SDK 初始化失败，错误码: $result")
                )
                isInitialized = false
                return false
            }
        } catch (e: Exception) {
            LogUtil.e("SparkChain", e)
            isInitialized = false
            return false
        }
    }

    /**
     * 检查 SDK 是否已经初始化
     *
     * @return true: 已初始化, false: 未初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }
}
