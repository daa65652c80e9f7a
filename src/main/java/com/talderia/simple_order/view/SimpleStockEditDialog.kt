/*
 * Shows a bottom-anchored, screen-sized dialog for editing a product's stock quantity in each of
 * its units, using a custom numeric keypad. show() keeps the caller's list, edits a JSON
 * round-trip copy, and runs initView, initData and initListener in that order before building the
 * dialog. Tapping minus or plus on a row stores the adapter, row position, starting quantity and
 * sign in shared fields, and the keypad handlers then read those fields. A summary line is
 * recomputed after edits, either as a total broken down across the units or, in
 * floating-conversion mode, as the unit ratios plus a separately edited base stock. The edited
 * copy replaces the caller's list contents only when the ensure button passes validation.
 */
package com.talderia.simple_order.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.numDivRound
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.view.item_decoration.DividerItemDecorationData
import com.talderia.core.view.item_decoration.LinearDividerItemDecoration
import com.talderia.simple_order.R

import java.math.BigDecimal

/**
 * Each show() call resets the session fields, and every listener reads them, so show() must run
 * before any view is touched.
 */
class SimpleStockEditDialog(private val mContext: Activity) {

    private lateinit var mView: View
    private lateinit var mIvClose: ImageView
    private lateinit var mTvUnitDesc: TextView
    private lateinit var mTvFloatingUnitDesc: TextView
    private lateinit var mRvUnitList: RecyclerView
    private lateinit var mRvBaseUnitList: RecyclerView
    private lateinit var mTvAuxiliaryStockTitle: TextView
    private lateinit var mTvBaseStockTitle: TextView
    private lateinit var mBaseStockLine: View
    private lateinit var mEtRemark: EditText
    private lateinit var mTvCancel: TextView
    private lateinit var mTvEnsure: TextView
    private lateinit var mFlKeyboard: FrameLayout
    private lateinit var mLlKeyboard: LinearLayout
    private lateinit var mTvInputNum: TextView
    private lateinit var mTvNumberOne: TextView
    private lateinit var mTvNumberTwo: TextView
    private lateinit var mTvNumberThree: TextView
    private lateinit var mTvNumberFour: TextView
    private lateinit var mTvNumberFive: TextView
    private lateinit var mTvNumberSix: TextView
    private lateinit var mTvNumberSeven: TextView
    private lateinit var mTvNumberEight: TextView
    private lateinit var mTvNumberNine: TextView
    private lateinit var mTvNumberZero: TextView
    private lateinit var mTvNumberDot: TextView
    private lateinit var mTvNumberNegativeSign: TextView
    private lateinit var mFlKeyboardPickUp: FrameLayout
    private lateinit var mFlKeyboardDelete: FrameLayout
    private lateinit var mTvKeyboardEnsure: TextView
    private var mCommonDialog: CommonDialog? = null
    /**
     * mOriginUnitList is the caller's list, which is only changed in place on ensure. mUnitList is
     * the editable copy that the adapters display.
     */
    private var mOriginUnitList: MutableList<ProductUnitBean>? = null
    private var mUnitList: MutableList<ProductUnitBean>? = null
    private var mRemark: String? = null
    /**
     * Together with mCurNum, mIsCurSubtractOrAdd and mCurStockAdapter, this describes the row
     * under edit. configureStockAdapter sets these fields, and the keypad handlers read them with
     * !!.
     */
    private var mCurPosition: Int? = null
    // 编辑的规格数量
    private var mCurNum: String? = null

    // 编辑的加减符号 true负 false正
    private var mIsCurSubtractOrAdd: Boolean? = null
    private var mCurStockAdapter: SimpleStockEditSpecAdapter? = null
    private var mFloatingConversionEnabled: Boolean = false
    /**
     * Base-stock quantity, passed back as the listener's second argument. It changes only in
     * floating mode, where updateStatisticsDataDisplay copies it from mBaseStockModel.
     */
    private var mRealStockNum: String? = null
    private var mBaseStockModel: ProductUnitBean? = null
    private lateinit var mSimpleStockEditSpecAdapter: SimpleStockEditSpecAdapter
    private var mBaseStockEditSpecAdapter: SimpleStockEditSpecAdapter? = null
    /**
     * Invoked after a successful ensure with the remark text and mRealStockNum.
     */
    private var mOnEnsureListener: ((String, String?) -> Unit)? = null

    @SuppressLint("InflateParams")
    fun show(
        unitList: MutableList<ProductUnitBean>,
        remark: String,
        floatingConversionEnabled: Boolean = false,
        realStockNum: String? = null,
        onEnsureListener: ((String, String?) -> Unit)? = null
    ) {
        mOriginUnitList = unitList
        // Serialising and parsing gives new bean objects, so row edits leave the caller's beans
        // alone until ensure copies them back.
        mUnitList = JSONUtil.parseModelList(
            JSONUtil.objectToJson(unitList),
            object : TypeToken<List<ProductUnitBean>>() {}
        )
        mRemark = remark
        mFloatingConversionEnabled = floatingConversionEnabled
        mRealStockNum = realStockNum
        mOnEnsureListener = onEnsureListener
        // The view is inflated with no parent, hence the lint suppression. It must exist before
        // initView looks up its children.
        mView = View.inflate(mContext, R.layout.dialog_simple_stock_edit, null)

        // This order is required: initData creates the adapters that initListener configures, and
        // a swap would hit an uninitialised lateinit.
        initView()
        initData()
        initListener()

        // The window spans the full screen width and height, is anchored at the bottom and dims
        // what lies outside to 0.7 alpha.
        mCommonDialog = CommonDialog.Builder(mContext)
            .setContentView(mView)
            .setWindowWidth(UIUtils.getScreenWidth(mContext))
            .setWindowHeight(UIUtils.getScreenHeight(mContext))
            .setGravity(Gravity.BOTTOM, 0, 0)
            .setWindowOutsideAlpha(0.7f)
            .setFocusable(true)
            .show()
    }

    fun hide() {
        // Dismisses the window so it is released.
        mCommonDialog?.dismiss()
    }

    private fun initView() {
        mIvClose = mView.findViewById(R.id.iv_close)
        mTvUnitDesc = mView.findViewById(R.id.tv_unit_desc)
        mTvFloatingUnitDesc = mView.findViewById(R.id.tv_floating_unit_desc)
        mRvUnitList = mView.findViewById(R.id.rv_unit_list)
        mRvBaseUnitList = mView.findViewById(R.id.rv_base_unit_list)
        mTvAuxiliaryStockTitle = mView.findViewById(R.id.tv_auxiliary_stock_title)
        mTvBaseStockTitle = mView.findViewById(R.id.tv_base_stock_title)
        mBaseStockLine = mView.findViewById(R.id.v_base_stock_line)
        mEtRemark = mView.findViewById(R.id.et_remark)
        mTvCancel = mView.findViewById(R.id.tv_cancel)
        mTvEnsure = mView.findViewById(R.id.tv_ensure)
        mFlKeyboard = mView.findViewById(R.id.fl_keyboard)
        mLlKeyboard = mView.findViewById(R.id.ll_keyboard)
        mTvInputNum = mView.findViewById(R.id.tv_input_num)
        mTvNumberOne = mView.findViewById(R.id.tv_number_one)
        mTvNumberTwo = mView.findViewById(R.id.tv_number_two)
        mTvNumberThree = mView.findViewById(R.id.tv_number_three)
        mTvNumberFour = mView.findViewById(R.id.tv_number_four)
        mTvNumberFive = mView.findViewById(R.id.tv_number_five)
        mTvNumberSix = mView.findViewById(R.id.tv_number_six)
        mTvNumberSeven = mView.findViewById(R.id.tv_number_seven)
        mTvNumberEight = mView.findViewById(R.id.tv_number_eight)
        mTvNumberNine = mView.findViewById(R.id.tv_number_nine)
        mTvNumberZero = mView.findViewById(R.id.tv_number_zero)
        mTvNumberDot = mView.findViewById(R.id.tv_number_dot)
        mTvNumberNegativeSign = mView.findViewById(R.id.tv_number_negative_sign)
        mFlKeyboardPickUp = mView.findViewById(R.id.fl_keyboard_pick_up)
        mFlKeyboardDelete = mView.findViewById(R.id.fl_keyboard_delete)
        mTvKeyboardEnsure = mView.findViewById(R.id.tv_keyboard_ensure)

    }

    private fun initData() {
        mEtRemark.setText(mRemark ?: "")

        mSimpleStockEditSpecAdapter = SimpleStockEditSpecAdapter().apply {
            // In floating mode the rows are shown last-to-first through a new ArrayList of the
            // same bean objects, so edits still reach mUnitList. Otherwise mUnitList itself is
            // handed over.
            setNewData(if (mFloatingConversionEnabled) ArrayList(mUnitList?.asReversed() ?: emptyList()) else mUnitList)
        }
        val layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        val dividerItemDecorationData = DividerItemDecorationData()
        val commonParam = DividerItemDecorationData.Param().apply {
            dividerThickness = UIUtils.dip2px(mContext, 0.5f)
            dividerColor = Color.parseColor("#EEEEEE")
            dividerTopMargin = UIUtils.dip2px(mContext, 12f)
            dividerBottomMargin = UIUtils.dip2px(mContext, 12f)
        }
        dividerItemDecorationData.setCommonParam(commonParam)
        val dividerItemDecoration = LinearDividerItemDecoration(dividerItemDecorationData)
        // Only the unit list gets the 0.5dp #EEEEEE divider with 12dp top and bottom margins; the
        // base list has no decoration.
        RecyclerViewUtil.initRecyclerView(
            mRvUnitList,
            mSimpleStockEditSpecAdapter,
            layoutManager,
            dividerItemDecoration
        )
        // The list top margin is 0dp in floating mode and 22.5dp otherwise.
        updateUnitListLayout(if (mFloatingConversionEnabled) 0f else 22.5f)

        if (mFloatingConversionEnabled) {
            mTvUnitDesc.visibility = View.GONE
            mTvFloatingUnitDesc.visibility = View.VISIBLE
            mTvAuxiliaryStockTitle.visibility = View.VISIBLE
            mTvBaseStockTitle.visibility = View.VISIBLE
            mBaseStockLine.visibility = View.VISIBLE
            mRvBaseUnitList.visibility = View.VISIBLE

            styleFloatingStockTitle(
                mTvAuxiliaryStockTitle,
                "辅助库存",
                " ( 仅展示，不参与出库、成本、库存核算等业务运算 )"
            )
            styleFloatingStockTitle(
                mTvBaseStockTitle,
                "基础库存",
                " ( 所有库存变动、成本核算均以此数据为准 )"
            )

            // The base unit is the first unit flagged isDefault == 1, or else the first unit; it
            // is null for an empty list, which leaves unitName null.
            val defaultUnit = mUnitList?.firstOrNull { it.isDefault == 1 } ?: mUnitList?.firstOrNull()
            // This synthetic row has ratio 1 and holds mRealStockNum. It is not part of mUnitList,
            // so its value leaves the dialog only through mRealStockNum.
            mBaseStockModel = ProductUnitBean(
                isDefault = 1,
                ratio = "1",
                unitName = defaultUnit?.unitName,
                stockNum = mRealStockNum
            )
            mBaseStockEditSpecAdapter = SimpleStockEditSpecAdapter().apply {
                setNewData(arrayListOf(mBaseStockModel!!))
            }
            RecyclerViewUtil.initRecyclerView(
                mRvBaseUnitList,
                mBaseStockEditSpecAdapter!!,
                LinearLayoutManager(GlobalApplication.getContext())
            )
        }

        updateStatisticsDataDisplay()
    }

    /**
     * Sets the list's height to 60dp per row, with at least one row, so three units give 180dp.
     * Nested scrolling is turned off.
     */
    private fun updateUnitListLayout(topMarginDp: Float) {
        val layoutParams = mRvUnitList.layoutParams
        val itemHeight = 60f
        val visibleCount = mSimpleStockEditSpecAdapter.itemCount.coerceAtLeast(1)
        layoutParams.height = UIUtils.dip2px(mContext, visibleCount * itemHeight)
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = UIUtils.dip2px(mContext, topMarginDp)
        }
        mRvUnitList.layoutParams = layoutParams
        mRvUnitList.isNestedScrollingEnabled = false
        mRvUnitList.requestLayout()
    }

    /**
     * Only the title prefix is styled (#333333, 14dp, bold); the detail text keeps the TextView's
     * own style.
     */
    private fun styleFloatingStockTitle(textView: TextView, title: String, detail: String) {
        val content = "$title$detail"
        val spannableString = SpannableString(content)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#333333")),
            0,
            title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            AbsoluteSizeSpan(14, true),
            0,
            title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannableString
    }

    private fun initListener() {
        mIvClose.setOnClickListener {
            hide()
        }
        mTvCancel.setOnClickListener {
            hide()
        }
        // A toast rejects an empty list. Each unit's stockNum is then checked, plus the base row
        // in floating mode. The first failure shows its toast and aborts, leaving the caller's
        // list as it was.
        mTvEnsure.setOnClickListener {
            val unitList = mUnitList
            if (unitList.isNullOrEmpty()) {
                ToastUtils.showToast("最少填写一个规格")
                return@setOnClickListener
            }
            unitList.forEach {
                if (!checkInputNumFormat(it.stockNum)) return@setOnClickListener
            }
            if (mFloatingConversionEnabled && !checkInputNumFormat(mBaseStockModel?.stockNum)) return@setOnClickListener

            // Clearing and refilling the caller's list in place lets holders of that reference see
            // the edited beans. The list is updated first, then the dialog is dismissed, then the
            // callback runs.
            mOriginUnitList?.clear()
            mOriginUnitList?.addAll(unitList)
            hide()
            mOnEnsureListener?.invoke(mEtRemark.text.toString(), mRealStockNum)
        }

        // Each key passes its own label text, so the labels must be exactly the characters to
        // append.
        mTvNumberOne.setOnClickListener { handleInputOperate(mTvNumberOne.text.toString()) }
        mTvNumberTwo.setOnClickListener { handleInputOperate(mTvNumberTwo.text.toString()) }
        mTvNumberThree.setOnClickListener { handleInputOperate(mTvNumberThree.text.toString()) }
        mTvNumberFour.setOnClickListener { handleInputOperate(mTvNumberFour.text.toString()) }
        mTvNumberFive.setOnClickListener { handleInputOperate(mTvNumberFive.text.toString()) }
        mTvNumberSix.setOnClickListener { handleInputOperate(mTvNumberSix.text.toString()) }
        mTvNumberSeven.setOnClickListener { handleInputOperate(mTvNumberSeven.text.toString()) }
        mTvNumberEight.setOnClickListener { handleInputOperate(mTvNumberEight.text.toString()) }
        mTvNumberNine.setOnClickListener { handleInputOperate(mTvNumberNine.text.toString()) }
        mTvNumberZero.setOnClickListener { handleInputOperate(mTvNumberZero.text.toString()) }
        mTvNumberDot.setOnClickListener { handleInputOperate(mTvNumberDot.text.toString()) }
        mTvNumberNegativeSign.setOnClickListener { handleInputOperate(mTvNumberNegativeSign.text.toString()) }
        // Collapsing the keypad discards the typed text and completes the edit with false and the
        // original mCurNum. It needs an earlier row tap, or the !! reads throw.
        mFlKeyboardPickUp.setOnClickListener {
            mTvInputNum.text = ""
            mFlKeyboard.visibility = View.GONE
            mCurStockAdapter?.inputComplete(false, mCurNum!!, position = mCurPosition!!)
            if (mFloatingConversionEnabled) updateStatisticsDataDisplay()
        }
        mFlKeyboardDelete.setOnClickListener {
            handleDeleteOperate()
        }
        // An empty entry or a lone "-" is refused. A trailing dot is dropped ("12." becomes "12"),
        // and the value is normalised ("5.50" becomes "5.5", "-0.0" becomes "0") before it is
        // applied with the recorded sign.
        mTvKeyboardEnsure.setOnClickListener {
            var inputNum = mTvInputNum.text.toString()
            if (TextUtils.isEmpty(inputNum) || inputNum == "-") {
                ToastUtils.showToast("请输入库存数量")
                return@setOnClickListener
            }
            if (inputNum.endsWith(".")) inputNum = inputNum.substring(0, inputNum.length - 1)
            if (!checkInputNumFormat(inputNum)) return@setOnClickListener

            mTvInputNum.text = ""
            mFlKeyboard.visibility = View.GONE
            mCurStockAdapter?.inputComplete(
                true,
                mCurNum!!,
                BigDecimal(inputNum).stripTrailingZeros().toPlainString(),
                mIsCurSubtractOrAdd!!,
                mCurPosition!!
            )
            // The refresh here is explicit only in floating mode. Otherwise the summary updates
            // through the adapter's num-change callback.
            if (mFloatingConversionEnabled) updateStatisticsDataDisplay()
        }

        configureStockAdapter(mSimpleStockEditSpecAdapter)
        mBaseStockEditSpecAdapter?.let { configureStockAdapter(it) }
    }

    /**
     * Every row event first makes this adapter current. Subtract and add events then record the
     * row, take its stock as the start ("0" when missing) and open the keypad; only subtract sets
     * the negative flag.
     */
    private fun configureStockAdapter(adapter: SimpleStockEditSpecAdapter) {
        adapter.setOnItemEventListener { _, item, position, flag ->
            mCurStockAdapter = adapter
            if (flag == "flag_subtract_num") {
                mCurPosition = position
                mCurNum = item.stockNum ?: "0"
                mIsCurSubtractOrAdd = true
                mFlKeyboard.visibility = View.VISIBLE
                adapter.updateItemForInput(
                    if (item.stockNum.isNullOrEmpty()) "0" else item.stockNum!!,
                    "",
                    true,
                    position
                )
            } else if (flag == "flag_add_num") {
                mCurPosition = position
                mCurNum = item.stockNum ?: "0"
                mIsCurSubtractOrAdd = false
                mFlKeyboard.visibility = View.VISIBLE
                adapter.updateItemForInput(
                    if (item.stockNum.isNullOrEmpty()) "0" else item.stockNum!!,
                    "",
                    false,
                    position
                )
            }
        }
        // The summary is refreshed only once input is finished, not on each keystroke.
        adapter.setOnNumChangeListener { inputting, _ ->
            if (!inputting) updateStatisticsDataDisplay()
        }
    }

    /**
     * Appends one key to the pending entry, capped at 12 characters. A dot is refused when the
     * entry is empty, already has one, or ends in "-", and "-" is accepted only first. For
     * example, "-" then "." gives "-", and then "3" gives "-3". Each accepted key sends a preview
     * to the adapter.
     */
    private fun handleInputOperate(inputText: String) {
        var lastStr = mTvInputNum.text.toString()
        if (lastStr.length >= 12) return

        val curIsPoint = inputText == "."
        if (curIsPoint && (lastStr.isEmpty() || lastStr.contains(".") || lastStr.last() == '-')) return

        val curIsSymbol = inputText == "-"
        if (curIsSymbol && lastStr.isNotEmpty()) return

        lastStr += inputText
        mTvInputNum.text = lastStr
        mCurStockAdapter?.updateItemForInput(mCurNum!!, mTvInputNum.text.toString(), mIsCurSubtractOrAdd!!, mCurPosition!!)
    }

    /**
     * Removes the last character, so "-3." becomes "-3"; an empty entry is left alone. The
     * shortened text is also sent as a preview.
     */
    private fun handleDeleteOperate() {
        var lastStr = mTvInputNum.text.toString()
        if (lastStr.isEmpty()) return
        lastStr = lastStr.substring(0, lastStr.length - 1)
        mTvInputNum.text = lastStr
        mCurStockAdapter?.updateItemForInput(mCurNum!!, mTvInputNum.text.toString(), mIsCurSubtractOrAdd!!, mCurPosition!!)
    }

    /**
     * Checks the magnitude after normalising. Null or empty counts as "0", and the sign and
     * trailing zeros are ignored. At most 6 digits may come before the point and 4 after it:
     * "-1234567" fails, "12.34560" passes as "12.3456", and "0.00001" fails.
     */
    private fun checkInputNumFormat(numText: String?): Boolean {
        val num = BigDecimal(numText.orEmpty().ifEmpty { "0" })
            .stripTrailingZeros()
            .abs()
            .toPlainString()
        // toPlainString keeps exponent notation out, so 1E+3 is checked as "1000" with four
        // integer digits.
        val split = num.split(".")
        if (split.size >= 2) {
            if (split[0].length > 6) {
                ToastUtils.showToast("小数点前位数最多为6位")
                return false
            }
            if (split[1].length > 4) {
                ToastUtils.showToast("小数点后位数最多为4位")
                return false
            }
        } else if (split.size == 1 && split[0].length > 6) {
            ToastUtils.showToast("整数部分不能超过6位")
            return false
        }
        return true
    }

    private fun updateStatisticsDataDisplay() {
        if (mFloatingConversionEnabled) {
            // In floating mode the base row's value becomes mRealStockNum, and the description is
            // built from two parts. Each non-default unit with a name and ratio gives "name=ratio"
            // plus the default unit's name, with the ratio formatted by MpsUtils.changeValue and
            // the entries joined by a full-width semicolon. A bracketed total is added only when
            // the base stock and the default unit name are both present. Empty parts are dropped
            // and the rest are joined by two spaces.
            mRealStockNum = mBaseStockModel?.stockNum
            val defaultUnit = mUnitList?.firstOrNull { it.isDefault == 1 } ?: mUnitList?.firstOrNull()
            val conversionDesc = mUnitList.orEmpty()
                .filter { it.isDefault != 1 && !it.unitName.isNullOrEmpty() && !it.ratio.isNullOrEmpty() }
                .joinToString("；") { "${it.unitName}=${MpsUtils.changeValue(it.ratio)}${defaultUnit?.unitName ?: ""}" }
            val totalDesc = if (mRealStockNum.isNullOrEmpty() || defaultUnit?.unitName.isNullOrEmpty()) "" else {
                "（ 合计 ${MpsUtils.changeValue(mRealStockNum)}${defaultUnit?.unitName} ）"
            }
            mTvFloatingUnitDesc.text = listOf(conversionDesc, totalDesc).filter { it.isNotEmpty() }.joinToString("  ")
            return
        }

        // Otherwise every unit's stockNum times its ratio is summed into the base quantity. A
        // missing value, "-" or "+" counts as 0, and a missing ratio counts as 1. For example, 2
        // at ratio 12 plus 5 at ratio 1 gives 29.
        var resultTotalNum = "0"
        (mUnitList ?: emptyList()).forEach {
            val curNum = if (it.stockNum.isNullOrEmpty() || it.stockNum == "-" || it.stockNum == "+") "0" else it.stockNum!!
            val curRatio = if (it.ratio.isNullOrEmpty()) "1" else it.ratio!!
            resultTotalNum = BigDecimal(resultTotalNum).add(BigDecimal(curNum).multiply(BigDecimal(curRatio))).toPlainString()
        }

        val stockNum = StringBuilder("")
        var numLeft = resultTotalNum
        // The walk runs from the last unit to the first. Each non-default unit with a positive
        // ratio takes the numDivRound quotient of the remainder and subtracts quotient times
        // ratio. A default unit, or one with a non-positive ratio, prints whatever nonzero
        // remainder is left.
        for (i in (mUnitList ?: emptyList()).lastIndex downTo 0) {
            val unitModel = mUnitList!![i]
            val ratio = unitModel.ratio
            if (unitModel.isDefault != 1 && MpsUtils.toDouble(ratio) > 0) {
                val divResult = numDivRound(numLeft, ratio)
                if (divResult != BigDecimal.ZERO) {
                    stockNum.append(" $divResult${unitModel.unitName ?: ""}")
                    numLeft = BigDecimal(numLeft).subtract(divResult.multiply(BigDecimal(ratio))).toString()
                }
            } else if (MpsUtils.toDouble(numLeft) != 0.0) {
                stockNum.append(" ${MpsUtils.changeValue(numLeft)}${unitModel.unitName ?: ""}")
            }
            // If the default unit is reached with nothing shown yet, it displays zero in that
            // unit.
            if (unitModel.isDefault == 1 && stockNum.isEmpty()) {
                stockNum.append("0${unitModel.unitName ?: ""}")
            }
        }
        if (stockNum.isEmpty()) stockNum.append("0")
        // The total is labelled with the first unit's name, whether or not that unit is the
        // default.
        stockNum.append("（合计：${MpsUtils.changeValue(resultTotalNum)}${mUnitList?.firstOrNull()?.unitName ?: ""}）")
        mTvUnitDesc.text = stockNum
    }
}
