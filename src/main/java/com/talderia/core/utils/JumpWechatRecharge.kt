/*
 * Opens a mini program's sale page. The query carries the tenant ID and a fixed simple type, plus
 * the staff ID when one is given.
 */
package com.talderia.core.utils

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 *
 * 跳转微信
 *
 */
class JumpWechatRecharge {
    /**
     * staffId 员工id
     */
    fun getWeChartRecharge(context: Context, staffId: String? = null) {
        val tenantId = MUserManager.getTenantId()//租户ID（跳转携带）
        val iwxapi = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER")
        val req = WXLaunchMiniProgram.Req()
        req.userName = "MINI_PROGRAM_ID_PLACEHOLDER"//小程序原始Id
        req.path = "views/sale/index?tenantId=$tenantId"
        req.path = "${req.path}&type=simple"
        // A null or blank staffId leaves employeeId out, so the path ends at &type=simple.
        if (!staffId.isNullOrBlank()) {
            req.path += "&employeeId=$staffId"
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE                                                                                                  // 正式版
        // No WeChat-installed check runs before sending, unlike the other launchers.
        iwxapi.sendReq(req)
    }
}
