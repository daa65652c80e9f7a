/*
 * Lets the user choose whether the order-opening animation is shown or hidden, holding the choice
 * in switchAnimationConfig until it is confirmed. initView wires the click listeners and then
 * reads the stored value from MUserManager. A pick in the drawer dialog changes only that field
 * and its label. The confirm button writes the field back through MUserManager and jumps to the
 * main screen.
 */
package com.talderia.simple_order.setting

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R

/**
 * 开单动画配置
 */
class OrderAnimationConfigActivity : BaseActivity() {

    private var switchAnimationConfig = 0 // 0显示，1隐藏

    /**
     * The layout must supply tv_title, text_switch_animation, ll_switch_animation and btn_confirm,
     * because they are looked up by id.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_order_animation_config
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "开单动画配置"
        initListerner()
        loadConfig()
    }

    private fun loadConfig() {
        // This is read only once, from initView, so it sets the starting value before any dialog
        // pick.
        switchAnimationConfig = MUserManager.saleOrderSwitchAnimationValue()
        updateSwitchAnimationText()
    }

    private fun updateSwitchAnimationText() {
        // Any stored value other than 0 or 1 is labelled as shown, but the field keeps the raw
        // value. For example, a stored 2 shows the first label, marks no dialog row, and is saved
        // back as 2 unless the user picks an option.
        val text = when (switchAnimationConfig) {
            0 -> "显示"
            1 -> "隐藏"
            else -> "显示"
        }
        findViewById<TextView>(R.id.text_switch_animation).text = text
    }

    private fun initListerner() {
        findViewById<LinearLayout>(R.id.ll_switch_animation).setOnClickListener {
            showSwitchAnimationOptionDialog()
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            saveConfig()
        }
    }

    private fun showSwitchAnimationOptionDialog() {
        // These option values follow the same 0/1 encoding as switchAnimationConfig.
        val options = arrayListOf(
            OptionItem("显示", 0),
            OptionItem("隐藏", 1)
        )

        val dialog = BaseDrawerDialog(this)
        dialog.initDialog()
        dialog.setTitle("开单动画配置")
        dialog.setGoneAdd()
        dialog.setVisibleClose()
        // The lambdas give each option its label, test it against the current value and handle a
        // pick.
        dialog.initAdapter(
            options,
            { it.name },
            { it.value == switchAnimationConfig },
            { _, item ->
                item?.let {
                    switchAnimationConfig = it.value
                    updateSwitchAnimationText()
                }
            }
        )
        dialog.showDialog()
    }

    private fun saveConfig() {
        // The held value is saved even if it was never changed in this screen.
        MUserManager.saveSaleOrderSwitchAnimation(switchAnimationConfig)
        // 直接跳转到主界面
        JumpUtil.jumpToMain(true)
    }

    /**
     * Pairs a display label with the integer that is stored.
     */
    data class OptionItem(val name: String, val value: Int)
}
