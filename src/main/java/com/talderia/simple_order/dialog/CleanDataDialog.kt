/*
 * Dialog that gathers the options for clearing goods data and hands them to a BackClick listener.
 * A spinner sets cleanType to "All", "Time" or "StateEnable" and shows only the views that mode
 * needs. Tapping either time field opens one shared date-range picker, which fills tvStartTime and
 * tvEndTime. Tapping the status field opens a popup list that sets isStateEnable. Pressing next
 * sends the mode, both times and the status to the listener, then dismisses. Call setBackLinear
 * before the user presses next, or the selection is dropped.
 */
package com.talderia.simple_order.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.peltafen.common.GlobalApplication
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.filter.MultiPickerView
import com.talderia.simple_order.R

class CleanDataDialog(mContext: AppCompatActivity) : Dialog(mContext) {
    var mView: View
    var mContext: AppCompatActivity
    var listener: BackClick? = null
    /**
     * Matches spinner position 0; the string values "All", "Time" and "StateEnable" are what the
     * listener receives as the type.
     */
    var cleanType = "All"
    /**
     * Created lazily on the first date tap and reused, so its callback stays bound to this dialog.
     */
    var pick: MultiPickerView?=null
    var tvStartTime:String?=null//开始时间
    var tvEndTime:String?=null//结束时间
    var isStateEnable:Boolean?=null//商品状态（true-已启用，false-已停用）
    var popupWindow: ListPopupWindow?=null//商品状态筛选
    init {
        mView = View.inflate(mContext, R.layout.dialog_clean_data, null)
        this.mContext = mContext
        setContentView(mView)
        // The back key and outside taps do not close the dialog, so only cancel or next can
        // dismiss it.
        setCancelable(false)

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Only the status mode is checked here; the other modes pass whatever values are
            // currently held, which may be null.
            if (cleanType=="StateEnable"&&isStateEnable==null){
                ToastUtils.showToast("请选择状态")
                return@setOnClickListener
            }
            // Values chosen under an earlier mode are not cleared when the mode changes, so they
            // are still passed here.
            listener?.backClick(cleanType,tvStartTime,tvEndTime,isStateEnable)
            dismiss()
        }
        val list1 = mutableListOf<String>()
        list1.add("全部商品")
        list1.add("按时间区间清除")
        list1.add("按商品状态")
        val typeAdapter = ArrayAdapter(mContext, R.layout.item_sppiner_right, R.id.text1, list1)
        typeAdapter.setDropDownViewResource(R.layout.item_spinner_text)
        findViewById<Spinner>(R.id.sp_goods).adapter = typeAdapter
        findViewById<Spinner>(R.id.sp_goods).setSelection(0, true)
        findViewById<Spinner>(R.id.sp_goods).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 hides all extra fields, 1 shows the start and end time rows, and any
                // other position shows only the status row.
                when (position) {
                    0 -> {
                        cleanType = "All"
                        isGone(findViewById(R.id.tv_two), false)
                        isGone(findViewById(R.id.tv_start_time), false)
                        isGone(findViewById(R.id.tv_three), false)
                        isGone(findViewById(R.id.tv_end_time), false)
                        isGone(findViewById(R.id.tv_four), false)
                        isGone(findViewById(R.id.tv_goods_states), false)
                    }
                    1 -> {
                        cleanType = "Time"
                        isGone(findViewById(R.id.tv_two), true)
                        isGone(findViewById(R.id.tv_start_time), true)
                        isGone(findViewById(R.id.tv_three), true)
                        isGone(findViewById(R.id.tv_end_time), true)
                        isGone(findViewById(R.id.tv_four), false)
                        isGone(findViewById(R.id.tv_goods_states), false)
                    }
                    else -> {
                        cleanType = "StateEnable"
                        isGone(findViewById(R.id.tv_two), false)
                        isGone(findViewById(R.id.tv_start_time), false)
                        isGone(findViewById(R.id.tv_three), false)
                        isGone(findViewById(R.id.tv_end_time), false)
                        isGone(findViewById(R.id.tv_four), true)
                        isGone(findViewById(R.id.tv_goods_states), true)

                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val list2 = mutableListOf<String>()
        list2.add("已停用")
        list2.add("已启用")
        popupWindow = ListPopupWindow(mContext)
        val statesAdapter = ArrayAdapter(mContext, R.layout.item_spinner_text, R.id.text1, list2)
        popupWindow?.setAdapter(statesAdapter)
        popupWindow?.setAnchorView(findViewById(R.id.tv_goods_states))
        popupWindow?.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow?.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow?.isModal = true
        // Index 0 ("已停用") gives isStateEnable false and index 1 ("已启用") gives true, matching the
        // field's meaning.
        popupWindow?.setOnItemClickListener { parent, view, position, id ->
            findViewById<TextView>(R.id.tv_goods_states).text=list2[position]
            isStateEnable=position!=0
            popupWindow?.dismiss()
        }


        findViewById<TextView>(R.id.tv_start_time).setOnClickListener {
            // Both time fields open the same range picker, seeded with the current start and end
            // values.
            initDatePicker(tvStartTime, tvEndTime)
        }
        findViewById<TextView>(R.id.tv_end_time).setOnClickListener {
            initDatePicker(tvStartTime, tvEndTime)
        }
        findViewById<TextView>(R.id.tv_goods_states).setOnClickListener {
            popupWindow?.show()
        }
    }

    /**
     * Returns the dialog so the call can be chained before show().
     */
    fun setBackLinear(listener: BackClick):CleanDataDialog {
        this.listener = listener
        return this
    }


    /**
     * Despite the name, true makes the view visible and false removes it from the layout.
     */
    fun isGone(view: View, isShow: Boolean) {
        view.visibility = if (isShow) { View.VISIBLE } else View.GONE
    }

    override fun show() {
        // A transparent window background lets the layout's own drawing show without the default
        // dialog frame.
        window?.setBackgroundDrawable(
            ColorDrawable(
                UIUtils.getColor(
                    GlobalApplication.getContext(),
                    R.color.color_00000000
                )
            )
        )
        window?.let {
            // The layout is set before super.show() so the dialog opens at full screen width.
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        super.show()
    }


    private fun initDatePicker(text1: String?, text2: String?) {

        if (pick == null) {
            // The cast always succeeds because AppCompatActivity extends FragmentActivity.
            pick = MultiPickerView(
                mContext as FragmentActivity,
                TimeUtil.getThreeYearDay(),
                TimeUtil.getNowTimeYMD(),
                "yyyy-MM-dd",
                object : MultiPickerView.Callback {
                    override fun onTimeSelected(startTime:String,endTime:String) {
                        // The picker returns the start and end together, so both fields and their
                        // labels are updated at once.
                        this@CleanDataDialog.tvStartTime=startTime
                        this@CleanDataDialog.tvEndTime=endTime
                        findViewById<TextView>(R.id.tv_start_time).text=tvStartTime
                        findViewById<TextView>(R.id.tv_end_time).text=tvEndTime
                    }

                })
        }
        pick?.setSelectedDate(text1, text2)
        pick?.show()
    }

    /**
     * Receives the chosen mode, the optional time range and the optional enabled state when next
     * is pressed.
     */
    interface BackClick {
        fun backClick(type: String, tvStartTime:String?,tvEndTime:String?,isEnable:Boolean?)
    }

}
