/*
 * Shows one of two date-range pickers, a FilterDatePicker or a HotelDatePicker, and lets the user
 * switch between them. The kind last shown is saved under the pickerType preference. Only that
 * kind is built at construction; the other is built on first switch. Each picker's dialog-change
 * hook calls the other's show method, and its dismiss hook closes the other dialog. The setters
 * only store settings, which the show methods pass to the picker, so call them before show().
 * Bottom-shortcut choices go into ClickBottomBean entries, and the companion stores a range as
 * JSON in key-value storage.
 */
package com.talderia.core.filter

import androidx.fragment.app.FragmentActivity
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.filter.dataPicker.FilterDatePicker

/**
 * Both pickers are built with the fixed "yyyy-MM-dd" format string; beginDateStr and endDateStr go
 * to whichever picker is built.
 */
class MultiPickerView(
    context: FragmentActivity,
    var beginDateStr: String?,
    var endDateStr: String?,
    pattern: String,
    callback: Callback? = null, singleMode: Boolean = false
) {
    //底部显示不固定
    var bottomBeanList = arrayListOf(ClickBottomBean())
    /**
     * Set once at construction, so it keeps the first bean of the starting list even if
     * bottomBeanList is replaced later; updates go here when no bean matches typeWhichPicker.
     */
    private var clickBottomBean = bottomBeanList[0]
    /**
     * Null means the flag is never passed on; when set, only the roller picker gets it, in
     * rollerPickerShow.
     */
    var isRestart: Boolean? = null
    /**
     * Null leaves the picker's own bottom-bar visibility alone; otherwise it is pushed to the
     * picker on every show.
     */
    var BottomVisible: Boolean? = null//底部是否可见
    /**
     * Picks which entries of bottomBeanList saveOnBottomTWM and saveOnClean update; null sends
     * every update to clickBottomBean.
     */
    var typeWhichPicker: Int? = null
    /**
     * Passed to the active picker's setBottomTWM each time that picker is shown.
     */
    var bottomType: Int = 1
    var context: FragmentActivity? = context

    //       0 .RollerPickerView
//  1 ：HotelDatePickerView
    var pickerType = 0
    /**
     * Preference key for the last-shown picker kind, read in init() and written by both show
     * methods.
     */
    val PICKER_TYPE = "pickerType"
    var rollerPicker: FilterDatePicker? = null
    var hotelPicker: HotelDatePicker? = null
    var myCallback: Callback? = null
    var pattern: String
    /**
     * Passed to the picker on show only when this and initialEndTime are both non-empty.
     */
    var initialStartTime: String? = null
    var initialEndTime: String? = null
    var singleMode: Boolean = false


    /**
     * Fields are set before init() because building the chosen picker reads singleMode right away,
     * while the callbacks read myCallback later, when they fire.
     */
    init {
        this.pattern = pattern
        this.singleMode = singleMode
        myCallback = callback
        init()
    }

    private fun init() {
        // Any stored value other than 0 selects the hotel picker.
        pickerType = SpUtils.getInt(context, PICKER_TYPE)
        if (pickerType == 0) {
            initRollerPicker()
        } else {
            initHotelPicker()
        }

    }

    private fun initHotelPicker() {
        if (hotelPicker == null) {
            hotelPicker = HotelDatePicker(
                context!!,
                beginDateStr,
                endDateStr,
                "yyyy-MM-dd",
                object :
                    HotelDatePicker.Callback {
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        // A picked range that differs from the stored bottom-button range clears the
                        // bean, so the old shortcut choice is dropped.
                        if (clickBottomBean.startTime != startTime || clickBottomBean.endTime != endTime) {
                            clickBottomBean.type = null
                            clickBottomBean.startTime = null
                            clickBottomBean.endTime = null
                        }
                        myCallback?.onTimeSelected(startTime, endTime)
                    }

                    override fun onClean() {
                        super.onClean()
                        saveOnClean()
                    }

                    override fun onBottomTWM(
                        type: Int,
                        startTime: String?,
                        endTime: String?
                    ) {
                        super.onBottomTWM(type, startTime, endTime)
                        saveOnBottomTWM(type, startTime, endTime)

                    }


                }, singleMode
            )

            // Switching away from the hotel picker calls rollerPickerShow; if the roller dialog is
            // still open, that method only closes this dialog.
            hotelPicker?.setDialogChange {
                rollerPickerShow()
            }
            hotelPicker?.setMultiPicker(true)
            // Closing this dialog also closes the roller dialog, with false, as the show methods
            // do.
            hotelPicker?.dismissBack {
                rollerPicker?.dismiss(false)
            }

        }
    }

    private fun initRollerPicker() {
        if (rollerPicker == null) {
            rollerPicker = FilterDatePicker(
                context,
                beginDateStr,
                endDateStr,
                "yyyy-MM-dd",
                true,
                object : FilterDatePicker.Callback {
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        myCallback?.onTimeSelected(startTime, endTime)
                    }

                    override fun onClean() {
                        super.onClean()
                        saveOnClean()
                    }

                    override fun onBottomTWM(
                        type: Int,
                        startTime: String?,
                        endTime: String?
                    ) {
                        super.onBottomTWM(type, startTime, endTime)
                        saveOnBottomTWM(type, startTime, endTime)

                    }
                }
            )
            // The height is 85% of the screen, e.g. 2000 px gives 1700 px; toInt drops any
            // fraction.
            rollerPicker?.setHeight((context!!.resources.displayMetrics.heightPixels * 0.85f).toInt())
            rollerPicker?.isCanceledOnTouchOutside(false)
            rollerPicker?.selectStartOrEnd(1)
            rollerPicker?.setDialogChange {
                hotelPickerShow()
            }
            rollerPicker?.dismissBack {
                hotelPicker?.picker?.dismiss()
            }
            // The time box is hidden in single mode.
            rollerPicker?.isShowTimeBox(!singleMode)

        }
    }

    fun show() {
        // Opens the picker that init() chose, or the one the user last switched to.
        if (pickerType == 0) {
            rollerPickerShow()
        } else {
            hotelPickerShow()
        }

    }

    /**
     * Only the current picker gets the dates; the other keeps its own selection.
     */
    fun setSelectedDate(startTime: String?, endTime: String? = null): MultiPickerView {
        if (pickerType == 0) {
            rollerPicker?.setTime(startTime, endTime)
        } else {
            hotelPicker?.setSelectedDate(startTime, endTime)
        }
        return this
    }

    fun rollerPickerShow() {

        // The choice is saved first, so later MultiPickerView instances open the roller picker.
        pickerType = 0
        SpUtils.saveInt(context, PICKER_TYPE, 0)
        initRollerPicker()
        // If both dialogs are open, the roller is already showing, so only the hotel dialog is
        // closed; the roller is not set up or shown again.
        if (rollerPicker?.mPickerDialog?.isShowing == true && hotelPicker?.picker?.isShowing == true) {
            hotelPicker?.picker?.dismiss(false)
            return
        }
        rollerPicker?.setBottomTWM(bottomType)
        BottomVisible?.let {
            rollerPicker?.setLlBottomVisible(it)
        }
        if (!initialStartTime.isNullOrEmpty() && !initialEndTime.isNullOrEmpty()) {
            rollerPicker?.setInitialTime(initialStartTime, initialEndTime)
        }
        isRestart?.let {
            rollerPicker?.setIsRestart(it)
        }
        rollerPicker?.show()
    }

    fun hotelPickerShow() {

        pickerType = 1
        SpUtils.saveInt(context, PICKER_TYPE, 1)
        initHotelPicker()

        // Mirror of the check in rollerPickerShow: if both dialogs are open, the roller dialog is
        // closed and the hotel one is left as it is.
        if (rollerPicker?.mPickerDialog?.isShowing == true && hotelPicker?.picker?.isShowing == true) {
            rollerPicker?.dismiss(false)
            return
        }

        // Unlike the roller path, isRestart is not passed on here.
        hotelPicker?.setBottomTWM(bottomType)
        BottomVisible?.let {
            hotelPicker?.setLlBottomVisible(it)
        }
        if (!initialStartTime.isNullOrEmpty() && !initialEndTime.isNullOrEmpty()) {
            hotelPicker?.setInitialTime(initialStartTime, initialEndTime)
        }
        hotelPicker?.show()

    }

    /**
     * Only stored; it takes effect on the next show.
     */
    fun setBottomTWM(bottomType: Int): MultiPickerView {
        this.bottomType = bottomType
        return this
    }

    fun setIsRestart(isRestart: Boolean): MultiPickerView {
        this.isRestart = isRestart
        return this
    }

    fun setLlBottomVisible(visible: Boolean): MultiPickerView {
        BottomVisible = visible
        return this
    }

    /**
     * The show methods use these only if both are non-empty, so calling this with endTime left as
     * null leaves the initial time unused.
     */
    fun setInitialTime(startTime: String?, endTime: String? = null): MultiPickerView {
        this.initialStartTime = startTime
        this.initialEndTime = endTime
        return this
    }

    /**
     * One saved bottom-shortcut choice. A type of null means nothing is recorded, or it was
     * cleared by a different hotel selection; -1 means the selection was cleaned.
     */
    data class ClickBottomBean(
        var type: Int? = null,
        var startTime: String? = null,
        var endTime: String? = null,
        var typeWhichPicker: Int? = null
    )

    /**
     * Overwrites every bean whose typeWhichPicker equals the field; if none matches, or the field
     * is null, clickBottomBean gets the values. E.g. with typeWhichPicker 2 and beans tagged 1 and
     * 2, only the second changes.
     */
    fun saveOnBottomTWM(
        type: Int,
        startTime: String?,
        endTime: String?
    ) {
        var flag = false
        typeWhichPicker?.let {
            bottomBeanList.forEach {
                if (it.typeWhichPicker == typeWhichPicker) {
                    it.type = type
                    it.startTime = startTime
                    it.endTime = endTime
                    flag = true
                }
            }
        }
        if (!flag) {
            clickBottomBean.type = type
            clickBottomBean.startTime = startTime
            clickBottomBean.endTime = endTime
        }

    }

    /**
     * Marks a cleaned selection with type -1 and empty times, which callers can tell apart from
     * null; beans are chosen as in saveOnBottomTWM.
     */
    fun saveOnClean() {
        var flag = false
        val noType = -1
        typeWhichPicker?.let {
            bottomBeanList.forEach {
                if (it.typeWhichPicker == typeWhichPicker) {
                    it.type = noType
                    it.startTime = ""
                    it.endTime = ""
                    flag = true
                }
            }
        }
        if (!flag) {
            clickBottomBean.type = noType
            clickBottomBean.startTime = ""
            clickBottomBean.endTime = ""
        }

    }

    /**
     * With one bean or no argument, this reads bottomBeanList[0], not clickBottomBean. Otherwise
     * the first bean with a matching typeWhichPicker wins, and null is returned when none matches.
     */
    fun getType(typeWhichPicker: Int? = null): Int? {
        if (bottomBeanList.size == 1 || typeWhichPicker == null) {
            return bottomBeanList[0].type
        }
        bottomBeanList.forEach {
            if (it.typeWhichPicker == typeWhichPicker) {
                return it.type
            }
        }
        return null

    }

    fun setCallback(callback: Callback?) {
        this.myCallback = callback
    }


    /**
     * Only the current picker is released: the roller reference is dropped, while the hotel picker
     * is told to detach and the reference is kept.
     */
    fun detach() {

        if (pickerType == 0) rollerPicker = null else hotelPicker?.detach()
    }

    interface Callback {
        fun onTimeSelected(startTime: String, endTime: String)
    }

    companion object {
        fun savePickerFilterDatetime(
            key: String,
            startDatetime: String? = null,
            endDatetime: String? = null
        ) {
            // A range is stored only when both ends are given; if either is null the key is
            // removed, so half a range is never saved.
            if (startDatetime != null && endDatetime != null) {
                KVUtils.get().putString(key, JSONUtil.objectToJson(hashMapOf<String, String>().apply {
                    put("startDatetime", startDatetime)
                    put("endDatetime", endDatetime)
                }))
            } else {
                KVUtils.get().remove(key)
            }
        }

        /**
         * Calls listener once, right away, with the stored start and end; an empty string stands
         * in for a missing key or value.
         */
        fun getPickerFilterDatetime(key: String, listener: (String, String) -> Unit) {
            val getStr = KVUtils.get().getString(key, "")
            if (!getStr.isNullOrEmpty()) {
                // The values are cast with as String?, so a non-string value under either key
                // throws ClassCastException.
                val map = JSONUtil.jsonToMap(getStr)
                listener.invoke(
                    map["startDatetime"] as String? ?: "",
                    map["endDatetime"] as String? ?: ""
                )
            } else {
                listener.invoke("", "")
            }
        }
    }
}
