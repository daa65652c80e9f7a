package com.talderia.simple_order.print

import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.talderia.simple_order.R

/** 标签模板: hosts BluetoothTagCustomFragment for the bill type the caller hands on (isBlue: Bluetooth or cloud box). */
class BluetoothTagEditActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_bluetooth_tag_edit

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "标签模板"
    }

    override fun initView() {
        super.initView()
        val fragment = BluetoothTagCustomFragment()
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }
}
