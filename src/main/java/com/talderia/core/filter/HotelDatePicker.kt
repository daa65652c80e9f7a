/*
 * PickerDialog is the shared dialog shell, and HotelDatePicker puts a CalendarView into it and
 * tracks a start/end range as Dates. Calendar taps update the range; tv_sure formats it with
 * pattern and reports it through Callback. The bottom shortcuts report a computed range through
 * onBottomTWM and then onTimeSelected, and both paths dismiss the dialog. Every dismiss runs
 * dismissBack, except one that follows dismiss(false), which detach uses.
 */
package com.talderia.core.filter

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peltafen.res.TimeUtil
import com.talderia.core.R
import java.util.Calendar
import java.util.Date

/**
 * The dialog both date pickers show (coredialogs_date_picker): tv_change switches picker style,
 * tv_clean clears, the bottom row picks today (1), this week (2) or this month (3).
 * dismiss(false) closes without calling dismissBack, so two pickers closing each other stop there.
 */
class PickerDialog(context: Context) : Dialog(context) {
    /**
     * Called from the dismiss listener, so it runs for every way of closing, including tv_cancel
     * and the back key.
     */
    var dismissBack: (() -> Unit)? = null
    /**
     * Reset to true after each dismiss, so only the one dismiss(false) call is silent.
     */
    private var notifyBack = true
    /**
     * The index plus one gives the types 1, 2 and 3.
     */
    private val bottomIds = intArrayOf(R.id.tv_today, R.id.tv_week, R.id.tv_month)

    init {
        setContentView(R.layout.coredialogs_date_picker)
        setOnDismissListener {
            if (notifyBack) dismissBack?.invoke()
            notifyBack = true
        }
        findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { dismiss() }
    }

    fun dismiss(notify: Boolean) {
        notifyBack = notify
        dismiss()
    }

    fun setHeight(height: Int) {
        // Full width, with the given height in pixels.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    fun setPicker(view: View) {
        // Replaces whatever picker view the frame held.
        findViewById<FrameLayout>(R.id.fl_picker)!!.apply { removeAllViews(); addView(view) }
    }

    /**
     * A type outside 1..3, such as 0, colours all three buttons with the default colour.
     */
    fun setBottomTWM(type: Int) {
        bottomIds.forEachIndexed { i, id ->
            findViewById<TextView>(id)!!.setTextColor(ContextCompat.getColor(context,
                if (i + 1 == type) R.color.color_7468F2 else R.color.color_333333))
        }
    }

    fun setLlBottomVisible(visible: Boolean) {
        findViewById<View>(R.id.ll_bottom)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Calls back with the type and its range (from the day, week or month start to today). */
    fun setOnBottomClick(listener: (Int, Date, Date) -> Unit) {
        bottomIds.forEachIndexed { i, id ->
            findViewById<View>(id)!!.setOnClickListener {
                // Starts at the current moment, not at midnight; type 1 leaves it unchanged, so
                // the range runs from this moment to this moment.
                val start = Calendar.getInstance()
                when (i + 1) {
                    2 -> {
                        start.firstDayOfWeek = Calendar.MONDAY
                        start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                        // If the Monday that was set lies in the future, a week is taken off, so
                        // the start is never after now.
                        if (start.time.after(Date())) start.add(Calendar.DAY_OF_MONTH, -7)
                    }
                    // Type 3 moves to the 1st of the current month at the same clock time.
                    3 -> start.set(Calendar.DAY_OF_MONTH, 1)
                }
                setBottomTWM(i + 1)
                // The end is always the moment of the tap; the highlight changes before the
                // listener runs.
                listener(i + 1, start.time, Date())
            }
        }
    }
}

/**
 * 日历样式的日期区间选择: the first tap on the calendar sets the start, the second the end (a day
 * before the start starts again); in single mode one tap is the whole range.
 */
class HotelDatePicker(
    context: Context,
    beginDateStr: String?,
    endDateStr: String?,
    private val pattern: String,
    private var mCallback: Callback?,
    private val singleMode: Boolean = false
) {
    /**
     * onClean and onBottomTWM default to doing nothing.
     */
    interface Callback {
        fun onTimeSelected(startTime: String, endTime: String)

        fun onClean() {}

        fun onBottomTWM(type: Int, startTime: String?, endTime: String?) {}
    }

    val picker: PickerDialog = PickerDialog(context)
    private val calendarView = CalendarView(context)
    /**
     * A null start means nothing is chosen; a start with a null end means the second tap is still
     * awaited.
     */
    private var startTimeDate: Date? = null
    private var endTimeDate: Date? = null
    /**
     * The initial range is used only by show, and only when no start is set.
     */
    private var initialStart: Date? = null
    private var initialEnd: Date? = null
    private var dialogChange: (() -> Unit)? = null

    init {
        // Bounds are parsed with pattern; a null parse result leaves that side of the calendar
        // unbounded.
        TimeUtil.strToDate(beginDateStr, pattern)?.let { calendarView.minDate = it.time }
        TimeUtil.strToDate(endDateStr, pattern)?.let { calendarView.maxDate = it.time }
        picker.setPicker(calendarView)
        // The time boxes belong to the wheel picker; the style switch stays hidden until
        // setMultiPicker(true).
        picker.findViewById<View>(R.id.ll_time_box)!!.visibility = View.GONE
        picker.findViewById<View>(R.id.tv_change)!!.visibility = View.GONE
        calendarView.setOnDateChangeListener { _, year, month, day ->
            val date = Calendar.getInstance().apply { set(year, month, day, 0, 0, 0) }.time
            // Trace: nothing chosen, tap the 10th gives start 10; tap the 15th gives end 15; tap
            // the 12th starts again with start 12 and no end, as does a tap before the start; in
            // single mode every tap sets both.
            if (singleMode || startTimeDate == null || endTimeDate != null || date.before(startTimeDate)) {
                startTimeDate = date
                endTimeDate = if (singleMode) date else null
            } else {
                endTimeDate = date
            }
        }
        picker.findViewById<View>(R.id.tv_change)!!.setOnClickListener { dialogChange?.invoke() }
        picker.findViewById<View>(R.id.tv_clean)!!.setOnClickListener {
            // Clearing keeps the dialog open.
            startTimeDate = null
            endTimeDate = null
            mCallback?.onClean()
        }
        picker.findViewById<View>(R.id.tv_sure)!!.setOnClickListener {
            // Without a start, OK does nothing and the dialog stays open; a missing end reports
            // the start as both ends.
            val start = startTimeDate ?: return@setOnClickListener
            mCallback?.onTimeSelected(format(start), format(endTimeDate ?: start))
            picker.dismiss()
        }
        // The shortcut range replaces the selection; onBottomTWM runs before onTimeSelected.
        picker.setOnBottomClick { type, start, end ->
            startTimeDate = start
            endTimeDate = end
            mCallback?.onBottomTWM(type, format(start), format(end))
            mCallback?.onTimeSelected(format(start), format(end))
            picker.dismiss()
        }
    }

    private fun format(date: Date) = TimeUtil.getTime(date, pattern)

    /** Shows tv_change, the switch to the other picker style. */
    fun setMultiPicker(multi: Boolean) {
        picker.findViewById<View>(R.id.tv_change)!!.visibility = if (multi) View.VISIBLE else View.GONE
    }

    /**
     * Run when tv_change is tapped.
     */
    fun setDialogChange(dialogChange: () -> Unit) {
        this.dialogChange = dialogChange
    }

    fun dismissBack(dismissBack: () -> Unit) {
        picker.dismissBack = dismissBack
    }

    fun setSelectedDate(startTime: String?, endTime: String?) {
        // A null or unparsable string clears that side.
        startTimeDate = TimeUtil.strToDate(startTime, pattern)
        endTimeDate = TimeUtil.strToDate(endTime, pattern)
    }

    /** The range the calendar opens on when nothing is selected. */
    fun setInitialTime(startTime: String?, endTime: String?) {
        initialStart = TimeUtil.strToDate(startTime, pattern)
        initialEnd = TimeUtil.strToDate(endTime, pattern)
    }

    fun setBottomTWM(type: Int) = picker.setBottomTWM(type)

    fun setLlBottomVisible(visible: Boolean) = picker.setLlBottomVisible(visible)

    fun show() {
        // The initial range is applied only without a start; its end is taken even when it is
        // null.
        if (startTimeDate == null) {
            startTimeDate = initialStart
            endTimeDate = initialEnd
        }
        (startTimeDate ?: Date()).let { calendarView.setDate(it.time, false, true) }
        picker.show()
    }

    /** Closes the calendar for good: no callback reaches the caller any more. */
    fun detach() {
        mCallback = null
        // dismiss(false) closes without running dismissBack.
        picker.dismiss(false)
    }
}
