/*
 * A full-width popup that fills the space below an anchor view and shows a back icon and a
 * recharge button. Callers set it up with the chainable isShowBtn and isShowBack, register a
 * BackClick, then call a showAsDropDown overload, which sets the height before showing. The back
 * icon only forwards to BackClick and does not close the popup itself.
 */
package com.talderia.core.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talderia.core.R
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager

class ArrearsDialog(var mContext: Context) : PopupWindow(mContext) {
    /** 关闭监听 */
    var back: BackClick? = null

    private val mView: View
    private val iv_back: ImageView
    private val tv_next: TextView

    init {
        //获取视图对象
        mView =
            (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_arrear, null
            )
        iv_back = mView.findViewById(R.id.iv_back)
        tv_next = mView.findViewById(R.id.tv_next)
        contentView = mView
        setBackgroundDrawable(BitmapDrawable())
        //设置PopUpWindow弹出窗体的宽
        width = WindowManager.LayoutParams.MATCH_PARENT
        // Not focusable, so the popup does not take key focus from the window behind it.
        isFocusable = false
        iv_back.setOnClickListener {
            back?.back()
        }
        tv_next.setOnClickListener {
            JumpWechatRecharge().getWeChartRecharge(mContext)
        }
    }

    fun setBackClick(back: BackClick) {
        this.back = back
    }

    /** 是否显示充值按钮 */
    fun isShowBtn(isShow: Boolean): ArrearsDialog {
        // The recharge button shows only when asked for and MUserManager.isSuperEmployee() is
        // true; otherwise GONE removes it from the layout.
        if (isShow && MUserManager.isSuperEmployee()) {
            tv_next.visibility = View.VISIBLE
        } else {
            tv_next.visibility = View.GONE
        }
        return this@ArrearsDialog
    }

    /** 是否允许返回 */
    fun isShowBack(isShowback: Boolean): ArrearsDialog {
        if (isShowback) {
            iv_back.visibility = View.VISIBLE
        } else {
            iv_back.visibility = View.GONE
        }
        return this
    }

    /**
     * This overload always uses MATCH_PARENT height, replacing any height set earlier.
     */
    override fun showAsDropDown(mDropDownView: View) {
        //设置PopUpWindow弹出窗体的高
        height = RecyclerView.LayoutParams.MATCH_PARENT
        //显示弹出框
        super.showAsDropDown(mDropDownView, 0, 0, Gravity.LEFT)
    }

    /**
     * A null height makes the popup match the anchor, e.g. a 300px anchor gives a 300px popup; any
     * other value is used as given.
     */
    fun showAsDropDown(mDropDownView: View, height: Int?) {
        //设置PopUpWindow弹出窗体的高
        if (height == null) {
            this@ArrearsDialog.height = mDropDownView.height
        } else {
            this@ArrearsDialog.height = height
        }
        //显示弹出框
        super.showAsDropDown(mDropDownView, 0, 0, Gravity.LEFT)
    }

    interface BackClick {
        fun back()
    }
}
