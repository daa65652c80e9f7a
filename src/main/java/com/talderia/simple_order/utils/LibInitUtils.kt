package com.talderia.simple_order.utils

import com.igexin.sdk.PushManager
import com.peltafen.common.GlobalApplication
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.httpdns.HttpDnsManager
import com.talderia.getui.service.MyGTIntentService

/**
 * Starts the third-party SDKs, only after the user agrees to the privacy policy: WelcomeActivity calls it on consent,
 * GlobalApplication at the launches after.
 */
object LibInitUtils {

    /**
     * Crash and performance monitoring. Its SDK is not part of this build; its log channel (TLog) needs no start.
     */
    fun initApm() {
    }

    /**
     * HttpDNS resolution, then push: the client id reaches [MyGTIntentService], which binds it to the account; and the
     * Flutter engine group that the Flutter pages (renewal, ...) load their engines from.
     */
    fun initThirdLibs() {
        val context = GlobalApplication.getContext()
        HttpDnsManager.initializeAfterConsent()
        PushManager.getInstance().initialize(context)
        PushManager.getInstance().registerPushIntentService(context, MyGTIntentService::class.java)
        FlutterUtil.preloadFlutterEngine(context)
    }
}
