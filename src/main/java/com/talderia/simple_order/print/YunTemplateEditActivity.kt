/*
 * Shows the passed template's name as the title and its copies for editing; saving sends the id
 * and the typed count, then closes on success.
 */
package com.talderia.simple_order.print

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/** 云盒小票模板: the template the list hands on ("YunPrintTemplateData"), its copies saved by yunCountAndAutoEdit. */
class YunTemplateEditActivity : BaseActivity() {

    private var data: YunPrintTemplateData? = null

    override fun getLayoutId(): Int = R.layout.activity_yun_template_edit

    override fun initView() {
        super.initView()
        data = intent.getParcelableExtra("YunPrintTemplateData")
        findViewById<TextView>(R.id.tv_title).text = data?.templateName
        // With no template or no copies value, the field starts at 1.
        findViewById<EditText>(R.id.et_count).setText("${data?.copies ?: 1}")
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // toIntOrNull sends null for blank or non-numeric text; the id is null when no
            // template was passed.
            val params = hashMapOf<String, Any?>("id" to data?.id, "copies" to findViewById<EditText>(R.id.et_count).text.toString().toIntOrNull())
            // An error only shows a toast and leaves the screen open.
            rxManager.subscribe(MyRetrofit.create.yunCountAndAutoEdit(params).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ ToastUtils.showToast("设置成功"); finish() })
                { ToastUtils.showToast(it.message) })
        }
    }
}
