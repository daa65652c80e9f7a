/*
 * Lets the user view, edit and save a local network printer IP kept under a fixed key in KVUtils.
 * initView loads the saved value into the field. The initial load, the clear icon and the text
 * watcher all go through updateClearButtonVisibility, so the icon shows only while the field has
 * text. Saving trims the input and stores it even when it is empty, then shows a toast and closes
 * the screen one second later.
 */
package com.talderia.simple_order.print

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.simple_order.R
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * @description：设置局域网ip
 */
@Route(path = "/order/PrintIPConfigActivity")
class PrintIPConfigActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_print_ip_config
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "IP配置"
    }

    override fun initView() {
        super.initView()
        // A missing key or a null result becomes an empty string, which keeps the clear icon
        // hidden.
        val localIP: String = KVUtils.get().getString("kBaseSetting_printLocalPrinterIPKey", "") ?: ""
        findViewById<EditText>(R.id.et_ip).setText(localIP)
        updateClearButtonVisibility(localIP)

        findViewById<LinearLayout>(R.id.ll_ip_tips).setOnClickListener {
            PrintLocalIPInfoDialog(mContext).show()
        }

        findViewById<ImageView>(R.id.iv_ip_clear).setOnClickListener {
            // setText also fires the text watcher below, so the icon is updated twice, with the
            // same result.
            findViewById<EditText>(R.id.et_ip).setText("")
            updateClearButtonVisibility("")
        }

        findViewById<EditText>(R.id.et_ip).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                updateClearButtonVisibility(s?.toString())
            }
        })

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val ip: String = findViewById<EditText>(R.id.et_ip).text.toString().trim()
            KVUtils.get().putString("kBaseSetting_printLocalPrinterIPKey", ip)
            ToastUtils.showToast("保存成功")
            // The 1000 ms delay on the main looper keeps the screen open long enough for the toast
            // to be seen before finish().
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 1000)
        }
    }

    private fun updateClearButtonVisibility(text: String?) {
        // Null or empty text hides the icon with GONE, so it takes no layout space.
        findViewById<ImageView>(R.id.iv_ip_clear).visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
