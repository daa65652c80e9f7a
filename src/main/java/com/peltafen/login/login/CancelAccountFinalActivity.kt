/*
 * Lets the user confirm account cancellation. It shows the cancellation terms in an embedded H5
 * page and adds a tappable link to a second terms page. On confirm it sends a cancel request, but
 * only once the checkbox is ticked. The isTemp intent flag chooses between the temporary-account
 * cancel call and the regular one. Success sends the user to login, and failure shows the error
 * message.
 */
package com.peltafen.login.login

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.uber.autodispose.AutoDispose

import java.util.HashMap
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/login/CancelAccountFinalActivity")
class CancelAccountFinalActivity : LoginBaseActivity() {

    /**
     * Read from the intent in initView before any click can use it; false selects the regular
     * cancel call.
     */
    var isTemp =false;

    override fun getLayoutId(): Int {
        return R.layout.activity_cancel_account_final
    }

    override fun initView() {
        super.initView()
        isTemp= intent.getBooleanExtra("isTemp",false)
        // Uses replace rather than add, so the container holds a single H5 fragment even if this
        // runs again.
        supportFragmentManager.beginTransaction().replace(
            R.id.fl_content_h5,
            JumpUtil.getH5Fragment(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/set.html"),
            H5Fragment.TAG
        ).commit()
        initListener()
        setTextLinkClick(findViewById(R.id.tv_link))
    }


    private fun initListener() {
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // An unticked checkbox stops here with a toast, so no request is sent and no loading
            // dialog is shown.
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked){
                ToastUtils.showToast("请先阅读账号注销须知")
                return@setOnClickListener
            }
            val map = HashMap<String, String>()
            // Temporary accounts are cancelled by the stored phone number; other accounts go
            // through cancelAccount with the map.
            val observable = if (isTemp){
                MyRetrofit.create.cancelTempAccount(MUserManager.getPhoneNumberFinal())
            }else{
                MyRetrofit.create.cancelAccount(map)
            }
            showLoadingDialog()
            // AutoDispose binds the request to the activity scope, so its callbacks stop once that
            // scope ends; both callbacks hide the loading dialog first.
            rxManager.subscribe(observable.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("注销成功")
                    JumpUtil.jumpToLogin()
                }, { hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }))
        }
    }

    /**
     * 设置链接的文字颜色监听
     */
    private fun setTextLinkClick(textView: TextView) {
        //设置展示高亮和点击链接
        textView.movementMethod = LinkMovementMethod.getInstance()
        val stringBuilder =
            SpannableStringBuilder("《小白开单账号注销须知》")
        // The span covers the whole text from 0 to its length, so a tap anywhere on it opens the
        // cancellation page.
        stringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpH5WithTitleActivity(
                    MpsUrlConstants.API_SERVER_URL_H5_SPECIAL  +"/agreement/set-auto.html",
                    "注销申请"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the default link drawing from the super call and replaces only its color.
                ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
            }
        }, 0, stringBuilder.length, 0)
        textView.setText(stringBuilder, TextView.BufferType.SPANNABLE)
        textView.visibility = View.VISIBLE
    }

}
