/*
 * Shows the about screen: sets the title and a version label, and turns the agreement line into
 * two tappable links that open the license and privacy H5 pages through JumpUtil.
 */
package com.talderia.simple_order.more

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.config.UrlConstants
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.R

class AboutActivity :BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        super.initView()
        // The version gets a "V" prefix, so a VERSION_NAME of "1.2" shows as "V1.2".
        findViewById<TextView>(R.id.tv_version).text="V"+UrlConstants.VERSION_NAME
        setTextLinkClick(findViewById<TextView>(R.id.tv_ysxy))
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text="关于小白开单"
    }

    /**
     * [textView]设置富文本链接点击
     * 此处暴力处理点击事件，截取前10个字符为一组，后8个字符为一组，需要分别设置点击事件
     * 建议使用正则表达式处理此方法
     */
    private fun setTextLinkClick(textView: TextView) {
        // Without LinkMovementMethod, taps never reach the ClickableSpan onClick handlers.
        textView.movementMethod = LinkMovementMethod.getInstance()
        val ss = SpannableStringBuilder("《软件许可服务协议》和《隐私保护指引》")
        // The offsets are hard-coded to this text: 0–10 covers 《软件许可服务协议》, index 10 is 和, and
        // 11–19 covers 《隐私保护指引》, so editing the text means recounting both ranges.
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpH5MakeTitleActivity(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL+
                        "/agreement/license-simple.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // super keeps the default link styling, and only the color is then replaced.
                ds.color = UIUtils.getColor(mContext, R.color.color_2f5cb2)

            }
        }, 0, 10, 0)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                JumpUtil.jumpH5MakeTitleActivity(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL+
                        "/agreement/privacy-simple.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = UIUtils.getColor(mContext, R.color.color_2f5cb2)
            }
        }, 11, 19, 0)
        // BufferType.SPANNABLE keeps the spans when the text is set.
        textView.setText(ss, TextView.BufferType.SPANNABLE)
        textView.visibility = View.VISIBLE
    }
}
