package com.peltafen.login.login

import android.widget.Button
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.base.BaseActivity
import com.peltafen.login.R
import com.talderia.core.MpsUrlConstants
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.JumpUtil

/**
 * 账号注销, first step: shows the cancellation application page (H5) for the logged-in account; next leads to the
 * final step (CancelAccountFinalActivity: terms, then the regular cancel call).
 */
@Route(path = "/login/CancelAccountActivity")
class CancelAccountActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_cancel_account

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "账号注销"
        supportFragmentManager.beginTransaction().replace(
            R.id.fl_content_h5,
            JumpUtil.getH5Fragment(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/set-auto.html"),
            H5Fragment.TAG
        ).commit()
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            ARouter.getInstance().build("/login/CancelAccountFinalActivity").withBoolean("isTemp", false).navigation(this)
        }
    }
}
