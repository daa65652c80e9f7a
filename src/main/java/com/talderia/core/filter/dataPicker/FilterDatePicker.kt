/*
 * Puts a DatePicker wheel into the shared PickerDialog and keeps start and end as strings
 * formatted with pattern, where "" means not chosen. Wheel changes go into the side that
 * selectStartOrEnd marks, and refreshBox redraws both boxes, highlighting the side being edited.
 * tv_sure fills empty sides from the wheel, swaps a reversed range, reports it and dismisses. show
 * restores the initial range when both sides are empty, then moves the wheel without changing the
 * stored strings.
 */
package com.talderia.core.filter.dataPicker

import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peltafen.res.TimeUtil
import com.talderia.core.R
import com.talderia.core.filter.PickerDialog
import java.util.Calendar
import java.util.Date

/**
 * 滚轮样式的日期选择: the wheel writes into the start or the end box, whichever is being edited
 * (selectStartOrEnd: 1 start, 2 end; a tap on a box selects it). Without the time box
 * (isShowTimeBox(false)) it picks one day, reported as both start and end.
 */
class FilterDatePicker(
    context: Context?,
    beginDateStr: String?,
    endDateStr: String?,
    private val pattern: String,
    isRange: Boolean,
    private var mCallback: Callback?
) {
    /**
     * With isRange false the picker starts in single-day mode.
     */
    constructor(context: Context?, beginDateStr: String?, endDateStr: String?, pattern: String, callback: Callback?) :
            this(context, beginDateStr, endDateStr, pattern, false, callback)

    interface Callback {
        fun onTimeSelected(startTime: String, endTime: String)

        fun onClean() {}

        fun onBottomTWM(type: Int, startTime: String?, endTime: String?) {}
    }

    /**
     * A null context throws here.
     */
    val mPickerDialog: PickerDialog = PickerDialog(context!!)
    private val datePicker = DatePicker(context)
    var startTime: String = ""
    private var endTime: String = ""
    /**
     * 1 is the start and 2 the end; the wheel listener treats any value other than 2 as the start.
     */
    private var selectStartOrEnd = 1
    /**
     * Kept in step with the time box's visibility by isShowTimeBox.
     */
    private var showTimeBox = isRange
    private var initialStart: String? = null
    private var initialEnd: String? = null
    private var isRestart = false
    private var dialogChange: (() -> Unit)? = null

    init {
        TimeUtil.strToDate(beginDateStr, pattern)?.let { datePicker.minDate = it.time }
        TimeUtil.strToDate(endDateStr, pattern)?.let { datePicker.maxDate = it.time }
        mPickerDialog.setPicker(datePicker)
        mPickerDialog.findViewById<View>(R.id.tv_change)!!.visibility = View.GONE
        val today = Calendar.getInstance()
        // The wheel opens on today; each change is formatted with pattern (set keeps the current
        // time of day) and stored in the side being edited.
        datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)) { _, year, month, day ->
            val date = TimeUtil.getTime(Calendar.getInstance().apply { set(year, month, day) }.time, pattern)
            if (selectStartOrEnd == 2) endTime = date else startTime = date
            refreshBox()
        }
        view(R.id.tv_start_time).setOnClickListener { selectStartOrEnd(1) }
        view(R.id.tv_end_time).setOnClickListener { selectStartOrEnd(2) }
        view(R.id.tv_change).setOnClickListener { dialogChange?.invoke() }
        // Both clear buttons share this listener; the dialog stays open.
        val clean = View.OnClickListener {
            startTime = ""
            endTime = ""
            refreshBox()
            mCallback?.onClean()
        }
        view(R.id.tv_clean).setOnClickListener(clean)
        view(R.id.tv_clean_time).setOnClickListener(clean)
        view(R.id.tv_sure).setOnClickListener {
            // An empty start is taken from the wheel; for example, with both sides empty and the
            // wheel on the 5th, both become the 5th.
            if (startTime.isEmpty()) startTime = pickerDate()
            // In range mode only an empty end is taken from the wheel; in single mode the end
            // always copies the start.
            if (!showTimeBox || endTime.isEmpty()) endTime = if (showTimeBox) pickerDate() else startTime
            // An end before the start is taken as the range the other way round.
            if (TimeUtil.strToDate(endTime, pattern)?.before(TimeUtil.strToDate(startTime, pattern)) == true) {
                // also runs before the assignment: start 20 and end 10 become start 10 and end 20;
                // if either fails to parse, the order is kept.
                startTime = endTime.also { endTime = startTime }
            }
            mCallback?.onTimeSelected(startTime, endTime)
            // A plain dismiss, so dismissBack runs.
            mPickerDialog.dismiss()
        }
        mPickerDialog.setOnBottomClick { type, start, end ->
            startTime = TimeUtil.getTime(start, pattern)
            endTime = TimeUtil.getTime(end, pattern)
            mCallback?.onBottomTWM(type, startTime, endTime)
            mCallback?.onTimeSelected(startTime, endTime)
            mPickerDialog.dismiss()
        }
        // Runs last, so the time box visibility matches isRange.
        isShowTimeBox(isRange)
    }

    /**
     * Throws if the dialog layout has no view with this id.
     */
    private fun view(id: Int): View = mPickerDialog.findViewById(id)!!

    /**
     * The wheel's current day, formatted with pattern.
     */
    private fun pickerDate(): String = TimeUtil.getTime(
        Calendar.getInstance().apply { set(datePicker.year, datePicker.month, datePicker.dayOfMonth) }.time, pattern)

    private fun refreshBox() {
        (view(R.id.tv_start_time) as TextView).text = startTime
        (view(R.id.tv_end_time) as TextView).text = endTime
        // The side being edited is drawn in the accent colour.
        listOf(R.id.tv_start_time to 1, R.id.tv_end_time to 2).forEach { (id, which) ->
            (view(id) as TextView).setTextColor(ContextCompat.getColor(mPickerDialog.context,
                if (which == selectStartOrEnd) R.color.color_7468F2 else R.color.color_333333))
        }
    }

    /**
     * An empty or unparsable time leaves the wheel where it is.
     */
    private fun moveTo(time: String?) {
        val date = TimeUtil.strToDate(time, pattern) ?: return
        val c = Calendar.getInstance().apply { this.time = date }
        // updateDate reports a changed day to the wheel listener, which writes it into the side
        // being edited.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }

    fun isShowTimeBox(show: Boolean): FilterDatePicker {
        showTimeBox = show
        // GONE hides the start and end boxes entirely.
        view(R.id.ll_time_box).visibility = if (show) View.VISIBLE else View.GONE
        return this
    }

    fun isCanceledOnTouchOutside(cancel: Boolean): FilterDatePicker {
        mPickerDialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * For example, a tap on an empty end box only moves the highlight, while a set end moves the
     * wheel to it.
     */
    fun selectStartOrEnd(which: Int) {
        selectStartOrEnd = which
        // moveTo triggers the wheel listener, which writes that same value back into the side just
        // chosen.
        moveTo(if (which == 2) endTime else startTime)
        refreshBox()
    }

    fun setHeight(height: Int) = mPickerDialog.setHeight(height)

    fun setDialogChange(dialogChange: () -> Unit) {
        this.dialogChange = dialogChange
        // Setting the callback also shows the switch button.
        view(R.id.tv_change).visibility = View.VISIBLE
    }

    fun dismissBack(dismissBack: () -> Unit) {
        mPickerDialog.dismissBack = dismissBack
    }

    fun dismiss(notify: Boolean) = mPickerDialog.dismiss(notify)

    fun setBottomTWM(type: Int) = mPickerDialog.setBottomTWM(type)

    fun setLlBottomVisible(visible: Boolean) = mPickerDialog.setLlBottomVisible(visible)

    /** The range the picker opens with when nothing is selected. */
    fun setInitialTime(startTime: String?, endTime: String?) {
        // Stored as raw strings; applied only when both sides are empty at show.
        initialStart = startTime
        initialEnd = endTime
    }

    /** With true the wheel opens on today instead of the selected day. */
    fun setIsRestart(isRestart: Boolean) {
        this.isRestart = isRestart
    }

    fun setTime(startTime: String?, endTime: String?) {
        // null becomes "", meaning not chosen.
        this.startTime = startTime ?: ""
        this.endTime = endTime ?: ""
        refreshBox()
    }

    fun show() = show(null)

    /** Opens on currentDate when given, else on the day being edited. */
    fun show(currentDate: String?) {
        // The initial range is applied only when both sides are empty.
        if (startTime.isEmpty() && endTime.isEmpty()) setTime(initialStart, initialEnd)
        // moveTo triggers the wheel listener, which would overwrite the edited side with
        // currentDate or today; saving and restoring keeps the stored range unchanged.
        val keepStart = startTime
        val keepEnd = endTime
        when {
            !currentDate.isNullOrEmpty() -> moveTo(currentDate)
            // With isRestart the wheel opens on today.
            isRestart -> moveTo(TimeUtil.getTime(Date(), pattern))
            else -> moveTo(if (selectStartOrEnd == 2) endTime else startTime)
        }
        startTime = keepStart
        endTime = keepEnd
        refreshBox()
        mPickerDialog.show()
    }
}
