/*
 * Opens a WeChat mini program's loading page from the app. The page path carries the current user
 * ID, the mall ID and the URL-encoded mall and store names. If WeChat is not installed, a toast
 * asks the user to install it and nothing is sent.
 */
package com.talderia.core.utils

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.peltafen.common.GlobalApplication
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 *
 * 跳转微信商城
 *
 */
class JumpWechatMall {
    fun getWeChartMall(mContext: Context, mallId: String, mallName: String, storeName: String) {
        val employeeId = MUserManager.getUserID()//用户ID（跳转携带）
        val iwxapi = WXAPIFactory.createWXAPI(mContext, "WECHAT_APP_ID_PLACEHOLDER")
        val req = WXLaunchMiniProgram.Req()
        req.userName = "MINI_PROGRAM_ID_PLACEHOLDER"//小程序原始Id
        req.path = "pages/loading/index?employeeId=$employeeId"
        // Only the names are URL-encoded; mallId is appended as given, so it must not contain & or
        // = or it would split into extra query parameters.
        req.path ="${req.path}&mallId=$mallId&mallName=${Uri.encode(mallName)}&storeName=${Uri.encode(storeName)}"
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE // 不同类型可能不同环境
        // The check runs after the request is built; a true result stops here before sendReq.
        if (checkWechat(iwxapi)) return
        iwxapi.sendReq(req)
    }

    /**
     * Returns true when WeChat is missing, after showing the toast, so callers stop on true.
     */
    private fun checkWechat(wxapi: IWXAPI): Boolean {
        if (!wxapi.isWXAppInstalled) {
            Toast.makeText(GlobalApplication.getContext(), "请先安装微信", Toast.LENGTH_SHORT)
                .show()
            return true
        }
        return false
    }
}
