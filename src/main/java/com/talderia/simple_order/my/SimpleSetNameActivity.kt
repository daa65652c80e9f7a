/*
 * Edits the employee's name in a MenuEditTextView prefilled from the intent extra and saves it
 * through modifyMeinfo, whose map carries only realName. An empty entry is rejected before any
 * request, and the loading dialog brackets the call.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.MenuEditTextView
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/**
 * Edits the logged-in employee's name, opened with the current one in "name"; saved, it is handed
 * back in "name".
 */
class SimpleSetNameActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_set_name
    }

    override fun initView() {
        super.initView()
        val menuName = findViewById<MenuEditTextView>(R.id.menu_name)
        findViewById<TextView>(R.id.tv_title).text = "姓名"
        menuName.setMenuText("姓名")
        menuName.setHintText("请输入姓名")
        menuName.text = intent.getStringExtra("name")
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            val name = menuName.text.toString()
            // Only an empty string is refused, so text made of spaces is still sent.
            if (name.isEmpty()) {
                ToastUtils.showToast("请输入姓名")
                return@setOnClickListener
            }
            showLoadingDialog()
            rxManager.subscribe(MyRetrofit.create.modifyMeinfo(hashMapOf("realName" to name))
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                    hideLoadingDialog()
                    // The result is set only after the server accepts the change, so the caller
                    // reads the saved name; on error the screen stays open for another try.
                    setResult(RESULT_OK, Intent().putExtra("name", name))
                    finish()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
            )
        }
    }
}
