/*
 * Launches a release-type WeChat mini program from a caller-given original ID and page path. If
 * WeChat is not installed, it shows the install toast instead of sending.
 */
package com.talderia.core.utils

import android.content.Context
import android.widget.Toast
import com.peltafen.common.GlobalApplication
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 跳转到微信小程序
 */
class JumpWechatMiniProgram {

    /**
     * True means WeChat is absent and the toast has already been shown.
     */
    private fun checkWechat(wxapi: IWXAPI): Boolean {
        if (!wxapi.isWXAppInstalled) {
            Toast.makeText(GlobalApplication.getContext(), "请先安装微信", Toast.LENGTH_SHORT)
                .show()
            return true
        }
        return false
    }

    fun getWeChatProgram(mContext: Context, miniProgramId: String, url: String) {
        val iwxapi = WXAPIFactory.createWXAPI(mContext, "WECHAT_APP_ID_PLACEHOLDER")
        val req = WXLaunchMiniProgram.Req()
        req.userName = miniProgramId//小程序原始Id
        // url is used unchanged as the page path; any query values must already be encoded.
        req.path = url
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE // 不同类型可能不同环境
        if (checkWechat(iwxapi)) return
        iwxapi.sendReq(req)
    }
}
