/*
 * Shows a full-screen, bottom-anchored dialog with three radio groups: scan source (camera or
 * scanner), scan mode (single or continuous) and voice on or off. Callers preselect the groups
 * from current settings with setRadioCheck before showing. Save reads the checked buttons, passes
 * them to listener as (camera, single, voice) and dismisses. Cancel and close dismiss without
 * calling listener. The mode info icon opens a help message.
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.R

/**
 * 扫码设置弹窗
 * 扫码方式：扫码枪/摄像头
 * 扫码模式：连续扫码/单次扫码
 * 扫码成功播报语音：是/否
 * @param listener function
 * 扫码类型（是否摄像头）
 * 扫码模式（是否单次扫码）
 * 扫码成功播报语音（是/否）
 */
class ScanSetDialog(context: Context, val listener: ((Boolean, Boolean, Boolean) -> Unit)? = null) :
    Dialog(context) {

    /**
     * Kept so the mode info handler can build the help dialog with the same context.
     */
    private val mContext = context
    val mView: View = View.inflate(context, R.layout.dialog_scan_set, null)

    init {
        setContentView(mView)
        // Back press and outside taps do not close the dialog, so only the save, cancel and close
        // views dismiss it.
        setCancelable(false)
        initListener()
    }

    /**
     * 设置扫码类型、扫码模式、播报语音选中
     * @param useScan 是否为摄像头
     * @param useSingle 是否单次扫码
     * @param playOn 是否开启语音播报
     */
    fun setRadioCheck(useScan: Boolean, useSingle: Boolean, playOn: Boolean) {
        // Each flag picks one of two buttons in its group, e.g. useScan=false checks rb_scanner.
        mView.findViewById<RadioGroup>(R.id.rg_scan_type).check(if (useScan) R.id.rb_camera else R.id.rb_scanner)
        mView.findViewById<RadioGroup>(R.id.rg_scan_mode).check(if (useSingle) R.id.rb_single else R.id.rb_continuous)
        mView.findViewById<RadioGroup>(R.id.rg_scan_voice).check(if (playOn) R.id.rb_on else R.id.rb_off)
    }

    private fun initListener() {
        mView.findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // Only the camera, single and on buttons are read, so any other state, including a
            // group with nothing checked, yields false.
            val isScan = mView.findViewById<RadioButton>(R.id.rb_camera).isChecked
            val isSingle = mView.findViewById<RadioButton>(R.id.rb_single).isChecked
            val isVoiceOn = mView.findViewById<RadioButton>(R.id.rb_on).isChecked
            listener?.invoke(isScan, isSingle, isVoiceOn)
            dismiss()
        }
        mView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        // Like cancel, this leaves listener uncalled, so the caller's settings stay as they were.
        mView.findViewById<AppCompatImageView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }
        mView.findViewById<AppCompatImageView>(R.id.tv_mode).setOnClickListener {
            PSMsgDialog(mContext).setTitle_2("温馨提示")
                .setMsg("扫码分为「连续扫码」与「单次扫码」，选择「单次扫码」则每次扫码后自动返回至开单页面，选择「连续扫码」则需点击「返回」返回至开单页面")
                .setSingle("我知道了")
                .show()
        }
    }


    override fun show() {
        super.show()
        //设置窗口大小,默认宽度为全屏
        val window = window
        window?.setWindowAnimations(R.style.Animation_Bottom_Dialog_New) //添加动画
        window?.setBackgroundDrawable(null)
        // These attributes are applied after super.show() so they override the default dialog
        // layout. The width and height come from the default display, which makes the dialog fill
        // the screen, anchored at the bottom.
        val lp = window?.attributes
        lp?.gravity = Gravity.BOTTOM
        val d = window!!.windowManager.defaultDisplay  // 获取屏幕宽、高
        lp?.width = d.width
        lp?.height = d.height   // 高度充满整屏
        window.attributes = lp
    }
}
