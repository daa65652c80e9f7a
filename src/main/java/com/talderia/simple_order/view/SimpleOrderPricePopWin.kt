/*
 * Shows a small bubble popup with last price and quantity details, sale and return counts, or a
 * remark, placed above an anchor view. Callers fill it through one of the three set…Data methods
 * and then call showAboveAnchorByArrowRight. That call registers pre-draw, root global-layout and
 * scroll listeners, so every anchor move re-runs positionAboveAnchorByArrowRight. Positioning
 * measures the content at its natural size, turns anchor size, arrow inset and gap into drop-down
 * offsets, then either shows or updates the window. Weak anchor references, the listener fields
 * and lastAnchorWindowY form one tracking session, and stopAnchorTracking clears it on dismiss.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.HtmlUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import java.lang.ref.WeakReference

/**
 * 价格 弹框
 */
class SimpleOrderPricePopWin(
    private val mContext: Context,
    private val listener: (() -> Unit)?,
) : PopupWindow() {

    /**
     * Anchor Y in window coordinates from the last positioning pass. Int.MIN_VALUE is a sentinel
     * that no real coordinate matches, so the next unforced pass after a reset always repositions.
     */
    private var lastAnchorWindowY = Int.MIN_VALUE
    /**
     * Held weakly so the popup does not keep the anchor alive. Once it is collected, positioning
     * and listener removal silently do nothing.
     */
    private var anchorViewRef: WeakReference<View>? = null
    /**
     * The listener instances are kept so stopAnchorTracking can remove exactly the objects that
     * were registered.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    private var scrollTargetRef: WeakReference<View>? = null
    /**
     * Arrow inset and gap are captured only when a new tracking session starts, and every later
     * positioning pass reads them.
     */
    private var arrowRightInsetPx: Int = 0
    private var arrowTopGapPx: Int = 0
    /** 是否使用右侧尖角样式 */
    private var useRightBg: Boolean = false

    /**  第一行：原价 / 最小单位数 / 备注 */
    var tv_one: TextView? = null

    /**  第二行：上次成交数、采购数 / 销售数 */
    var tv_two: TextView? = null

    /**  第三行：时间 / 退货数 */
    var tv_three: TextView? = null

    /**  关联成本价 / 低于关联成本价提示 */
    var tv_new: TextView? = null


    /**  外层 */
    var ll_bg: LinearLayout? = null

    /** 是否处于低于关联成本价的紧凑样式 */
    private var isBelowCostCompactApplied = false


    init {
        init()
        lastAnchorWindowY = Int.MIN_VALUE
    }

    private fun init() {

        // 加载popupWindow的布局文件
        val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a non-null root, inflate attaches the layout to that new LinearLayout and returns
        // the LinearLayout, so contentView is this wrapper and the lookups below search inside it.
        val contentView = inflater.inflate(R.layout.pop_simple_order_price, LinearLayout(mContext))
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setContentView(contentView)

        tv_one = contentView.findViewById(R.id.tv_one)
        tv_two = contentView.findViewById(R.id.tv_two)
        tv_three = contentView.findViewById(R.id.tv_three)
        tv_new = contentView.findViewById(R.id.tv_new)
        ll_bg = contentView.findViewById(R.id.ll_bg)

        // 设置外部可点击
        setBackgroundDrawable(ColorDrawable(0))
        // 允许弹窗超出屏幕边界
        this.isClippingEnabled = false
        // A tap anywhere on the bubble runs the optional callback first and then closes the popup.
        this.contentView.setOnClickListener {
            listener?.invoke()
            dismiss()
        }

        // 弹窗消失时取消跟踪，避免监听泄漏
        setOnDismissListener { stopAnchorTracking() }
    }

    /**
     * Tracking is torn down here and again by the dismiss listener. The second call is harmless
     * because stopAnchorTracking nulls every field it uses.
     */
    override fun dismiss() {
        stopAnchorTracking()
        super.dismiss()
    }

    /**
     * Each listener is removed from the same tree it was added to, reached through the weak
     * references. If the anchor or the scroll parent has been collected, removal is skipped but
     * the fields are still cleared.
     */
    private fun stopAnchorTracking() {
        preDrawListener?.let { listener ->
            anchorViewRef?.get()?.viewTreeObserver?.removeOnPreDrawListener(listener)
        }
        preDrawListener = null
        keyboardLayoutListener?.let { listener ->
            anchorViewRef?.get()?.rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
        keyboardLayoutListener = null
        scrollChangedListener?.let { listener ->
            scrollTargetRef?.get()?.viewTreeObserver?.removeOnScrollChangedListener(listener)
        }
        scrollChangedListener = null
        scrollTargetRef = null
        lastAnchorWindowY = Int.MIN_VALUE
        anchorViewRef = null
    }

    /**
     * @param useRight 是否使用右侧尖角样式
     */
    fun setViewBgRight(useRight: Boolean = false) {
        useRightBg = useRight
        applyPopBackground()
    }

    /** 按当前布局（含低于成本紧凑态）与 [useRightBg] 刷新气泡背景 */
    private fun applyPopBackground() {
        // Compact state plus right style gives the compact image, right style alone gives the sku
        // image, and anything else gives the default image. The compact flag has no effect without
        // the right style.
        ll_bg?.setBackgroundResource(
            when {
                isBelowCostCompactApplied && useRightBg -> R.mipmap.ic_price_sku_pop_compact
                useRightBg -> R.mipmap.ic_price_sku_pop
                else -> R.mipmap.ic_price_pop
            }
        )
    }

    /**
     * 将弹框显示在 anchor 上方，并持续跟踪 anchor 的位置变化。
     *
     * @param arrowRightInsetPx 尖角距 PopupWindow 右边缘的距离，默认 30dp
     * @param arrowTopGapPx 弹框与 anchor 顶部的缝隙，默认 4dp
     */
    fun showAboveAnchorByArrowRight(
        anchor: View,
        arrowRightInsetPx: Int = UIUtils.dip2px(GlobalApplication.getContext(), 30),
        arrowTopGapPx: Int = UIUtils.dip2px(GlobalApplication.getContext(), 4)
    ) {
        // Repeating the call for the anchor already shown keeps the existing listeners and the
        // earlier inset and gap, so new arrow arguments are ignored in that case.
        val isSameAnchor = anchorViewRef?.get() === anchor && isShowing
        if (!isSameAnchor) {
            stopAnchorTracking()
            anchorViewRef = WeakReference(anchor)
            this.arrowRightInsetPx = arrowRightInsetPx
            this.arrowTopGapPx = arrowTopGapPx
            startAnchorTracking(anchor)
        }
        // 内容可能变化，触发重新测量以便下面 measure() 得到新尺寸
        contentView.requestLayout()
        // Runs even for the same anchor, because the content may have changed size.
        scheduleReposition(anchor)
    }

    /**
     * 设置 anchor 的布局、键盘、滚动等监听，触发位置更新。
     */
    private fun startAnchorTracking(anchor: View) {
        // Unforced, so the pass stops early while the anchor's Y is unchanged. Returning true lets
        // the frame draw.
        preDrawListener = ViewTreeObserver.OnPreDrawListener {
            if (isShowing) {
                positionAboveAnchorByArrowRight(false)
            }
            true
        }
        anchor.viewTreeObserver.addOnPreDrawListener(preDrawListener!!)
        // The root's global layout fires on window resizes such as the keyboard opening. The
        // forced reposition is posted so it runs after the layout completes.
        keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isShowing) anchor.post { positionAboveAnchorByArrowRight(true) }
        }
        anchor.rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener!!)
        // Only a ScrollView ancestor (or a subclass) is watched, so scrolling in other kinds of
        // containers is caught only by the pre-draw listener.
        findScrollParent(anchor)?.let { scrollView ->
            scrollTargetRef = WeakReference(scrollView)
            scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
                if (isShowing) anchor.post { positionAboveAnchorByArrowRight(true) }
            }
            scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener!!)
        }
    }

    /**
     * Walks up the parent chain and returns the nearest ScrollView, or null if the root is reached
     * first.
     */
    private fun findScrollParent(anchor: View): View? {
        var parent: ViewParent? = anchor.parent
        while (parent != null) {
            if (parent is ScrollView) return parent
            parent = parent.parent
        }
        return null
    }

    /**
     * 统一处理定位与延迟重试。
     */
    private fun scheduleReposition(anchor: View) {
        // Forced passes run at 0, 50, 150 and 300 ms so that sizes settling over several frames
        // still end up positioned correctly. Each pass does nothing once the anchor reference is
        // cleared.
        anchor.post { positionAboveAnchorByArrowRight(true) }
        anchor.postDelayed({ positionAboveAnchorByArrowRight(true) }, 50)
        anchor.postDelayed({ positionAboveAnchorByArrowRight(true) }, 150)
        anchor.postDelayed({ positionAboveAnchorByArrowRight(true) }, 300)
    }

    private fun positionAboveAnchorByArrowRight(force: Boolean) {
        anchorViewRef?.get()?.let { anchor ->
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val w = contentView.measuredWidth
            val h = contentView.measuredHeight
            // A zero measured size means nothing can be placed yet, so this pass is skipped.
            if (w <= 0 || h <= 0) return@let
            val loc = IntArray(2)
            anchor.getLocationInWindow(loc)
            // Only Y is compared, so on the unforced path a purely horizontal anchor move does not
            // reposition.
            if (!force && loc[1] == lastAnchorWindowY) return@let
            lastAnchorWindowY = loc[1]
            // The popup's right edge lands arrowRightInsetPx left of the anchor's right edge. For
            // example, anchor width 200, inset 90 and w 300 give xoff -190.
            val xoff = anchor.width - arrowRightInsetPx - w
            // The drop-down y offset is measured from the anchor's bottom. With anchor height 120,
            // gap 12 and h 150, yoff is -282, so the bubble's bottom sits 12 px above the anchor's
            // top.
            val yoff = -anchor.height - arrowTopGapPx - h
            if (isShowing) {
                update(anchor, xoff, yoff, w, h)
            } else {
                // The measured size is stored before the first show so the window opens at the
                // content's natural size.
                width = w
                height = h
                // showAsDropDown 的 y 为基于 anchor 下边缘的偏移，气泡底部在 anchor 顶部上方 arrowTopGapPx
                showAsDropDown(anchor, xoff, yoff)
            }
        }
    }

    /**
     * 设置显示信息
     */
    fun setPriceData(dataPrice: String?, dataNum: String?, time: String, fromSale: Boolean? = false, dataPriceNew: String ? = null, costPriceShowType:Int = 0, belowCostPriceText: String? = null ) {


        // The same views are shared by all three set methods, so colors and visibility are reset
        // before each use.
        tv_one?.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_666666))
        tv_one?.visibility = View.VISIBLE
        tv_two?.visibility = View.VISIBLE
        tv_three?.visibility = View.VISIBLE
        tv_new?.visibility = View.GONE

        // Only dataNum decides whether history rows exist; dataPrice is not checked.
        val hasData = MpsUtils.isPriceNotEmpty(dataNum)

        // Compact means type 2 with no quantity data, which leaves tv_new as the only visible row.
        val isBelowCostCompact = (costPriceShowType == 2 && !hasData)
        if (!isBelowCostCompact) {
            resetFromBelowCostCompactStyle()
        }
        if(costPriceShowType == 2) {
            //低于关联成本价
           
            tv_one?.visibility = if (hasData) View.VISIBLE else View.GONE
            tv_two?.visibility = if (hasData) View.VISIBLE else View.GONE
            tv_three?.visibility = if (hasData) View.VISIBLE else View.GONE
            if (hasData) {
                tv_one?.text = Html.fromHtml("原价 ${HtmlUtils.formatPrimary(dataPrice)}")
                tv_two?.text = Html.fromHtml("上次成交数 ${HtmlUtils.formatPrimary(dataNum)}")
                tv_three?.text = "时间 $time"
            }
            tv_new?.visibility = View.VISIBLE
            tv_new?.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
            // The amount is appended only when text is present and MpsUtils.hasCostPricePower()
            // allows it; otherwise only the label is shown.
            tv_new?.text = if (!belowCostPriceText.isNullOrEmpty() && MpsUtils.hasCostPricePower()) {
                "低于${Constants.associationCostPriceName}：${belowCostPriceText}"
            } else {
                "低于${Constants.associationCostPriceName}"
            }
            if (isBelowCostCompact) {
                applyBelowCostCompactStyle()
            }
        } else {
            tv_one?.text = Html.fromHtml("原价 ${HtmlUtils.formatPrimary(dataPrice)}")
            tv_two?.text = Html.fromHtml("上次成交数 ${HtmlUtils.formatPrimary(dataNum)}")
            tv_three?.text = "时间 $time"
            // A null or false fromSale switches the second row to the purchase label.
            if (fromSale != true) {
                //非销售时显示上次采购数
                tv_two?.text = Html.fromHtml("上次采购数 ${HtmlUtils.formatPrimary(dataNum)}")
            }

            // Outside type 2, the associated cost row appears only when dataPriceNew is non-empty.
            if (!dataPriceNew.isNullOrEmpty()) {
                //关联成本价
                tv_new?.visibility = View.VISIBLE
                tv_new?.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps))
                tv_new?.text = Html.fromHtml("${Constants.associationCostPriceName}：${HtmlUtils.formatPrimary(dataPriceNew)}")
            }
        }

        // New text can change the size, so the Y cache is reset and forced repositions are
        // scheduled.
        if (isShowing) {
            lastAnchorWindowY = Int.MIN_VALUE
            anchorViewRef?.get()?.let { scheduleReposition(it) }
        }
    }


    /**
     * 设置销/退数量显示信息
     */
    fun setOrderSaleData(saleNum: String?, backNum: String?,hideZero: Boolean? = false, personType:Int = 1  ) {
        // Also makes the popup focusable and outside-touchable, and neither method that follows
        // turns these flags back off.
        resetFromBelowCostCompactStyle()
        //获取焦点
        isFocusable = true
        isOutsideTouchable = true

        tv_three?.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_666666))
        tv_one?.text = "最小单位数"
        tv_one?.visibility = View.VISIBLE
        // A row is hidden only when hideZero is true and its value is empty. personType 1 labels
        // the second row as sale, and any other value labels it as purchase.
        if (hideZero != true ||  MpsUtils.isPriceNotEmpty(saleNum) ) {
            tv_two?.text = Html.fromHtml("${if(personType == 1){"销"}else {"采"}} ${HtmlUtils.formatBlack(saleNum)}")
            tv_two?.visibility = View.VISIBLE
        } else {
            tv_two?.visibility = View.GONE
        }

        if (hideZero != true || MpsUtils.isPriceNotEmpty(backNum)) {
            tv_three?.text = Html.fromHtml("退 ${HtmlUtils.formatBlack(backNum)}")
            tv_three?.visibility = View.VISIBLE
        } else {
            tv_three?.visibility = View.GONE
        }

        // Unlike setPriceData, this method does not reschedule positioning while the popup is
        // showing.
        tv_new?.visibility = View.GONE

    }



    /**
     * 设置备注显示信息
     */
    fun setRemarkData(remark: String?, focusable: Boolean? = false ) {
        resetFromBelowCostCompactStyle()
        // Focus flags are only turned on here, never off.
        if (focusable == true) {
            //获取焦点
            isFocusable = true
            isOutsideTouchable = true
        }

        tv_one?.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps))
        tv_one?.visibility = View.VISIBLE
        tv_two?.visibility = View.GONE
        tv_three?.visibility = View.GONE

        tv_one?.text ="备注：$remark"

        tv_new?.visibility = View.GONE

    }

    /**
     * 切换为低于成本价紧凑样式并刷新气泡背景。
     */
    private fun applyBelowCostCompactStyle() {
        // The flag is set before the background refresh so applyPopBackground picks the compact
        // image.
        isBelowCostCompactApplied = true
        applyPopBackground()
    }

    private fun resetFromBelowCostCompactStyle() {
        // Returns early when not compact, so the background is reloaded only on an actual state
        // change.
        if (!isBelowCostCompactApplied) return
        isBelowCostCompactApplied = false
        applyPopBackground()
    }

}
