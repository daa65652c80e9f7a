/*
 * A PopupWindow that shows a list in a RecyclerView through ChoseListAdapter, sizes itself to its
 * content and animates between heights as the data changes. Construction inflates the base layout.
 * setListData may swap in the address layout for type 7, then replaces or appends data, sets up
 * load-more and the footer tip, and posts updatePopupHeight. The height helpers all read
 * popupMaxTotalHeightPx, the card margins, the rv_list padding and itemHeight. Long clicks record
 * checkedPosition for a later refreshAdapterAfterDel, and dismiss resets the window alpha of
 * mContext, which must be an Activity.
 */
package com.talderia.simple_order.view

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.dialog.DelTipsPopupWin
import com.talderia.simple_order.R
import com.talderia.simple_order.order.ChoseListAdapter

/** 弹窗总高度上限（px）：屏幕高度减去 80dp 留白，且不低于 120dp */
private val popupMaxTotalHeightPx: Int =
    (GlobalApplication.getContext().resources.displayMetrics.heightPixels
            - UIUtils.dip2px(GlobalApplication.getContext(), 80f))
        .coerceAtLeast(UIUtils.dip2px(GlobalApplication.getContext(), 120f))

private const val BILLING_GOODS_SEARCH_MAX_SIZE = 200

/**
 * 备注 1
 */
const val order_remark_type = 1

/**
 * Type value that init treats specially: 80dp wide, focusable, dismissed by outside touches, with
 * centered items.
 */
const val order_action_type = 101

/**
 * 下单 102
 */
const val order_place_order = 102

/**
 * The constructor's type decides the window width only once, in init, and personType is passed to
 * the adapter. loadMoreListener runs only while the current type is 1.
 */
class SimpleOrderListPopWin<T>(
    mContext: Context, type:Int? = 0,
    var personType: Int,
    private val loadMoreListener: (() -> Unit)?
) : PopupWindow() {

    private var btnListener: OnItemClickListener<T>? = null
    private val mContext = mContext
    var type: Int? = type
    private var rv_list: RecyclerView? = null
    var mAdapter: ChoseListAdapter<T> = ChoseListAdapter(R.layout.item_double_text_list, personType)
    /**
     * Records which layout is inflated, so ensureContentLayout re-inflates only when the
     * address/non-address choice changes.
     */
    private var contentUsesAddressLayout = false
    /**
     * Fixed row height used wherever item heights are estimated instead of measured.
     */
    private val itemHeight = GlobalApplication.getContext().resources.getDimensionPixelSize(R.dimen.item_height)
    private var addAddressListener: (() -> Unit)? = null
    /** 规格二次搜索（type=13）弹窗消失时的回调 */
    private var onSpecSearchDismiss: (() -> Unit)? = null

    /**
     * Runs after the fields declared above it are set, which init() relies on for mAdapter, type
     * and mContext. checkedPosition, declared further down, is not yet initialized at this point.
     */
    init {
        init()
    }

    interface OnItemClickListener<T> {

        fun onItemClick(t: T)

        fun onItemLongClick(t: T){}
    }

    fun setBtnTopListener(btnListener: OnItemClickListener<T>) {
        this.btnListener = btnListener
    }

    fun setOnSpecSearchDismissListener(listener: () -> Unit) {
        onSpecSearchDismiss = listener
    }

    private fun init() {
        // For example, type 1 gives 160dp, 101 gives 80dp, and 0 or null gives 220dp. A later
        // setListData type does not change the width.
        width = UIUtils.dip2px(
            GlobalApplication.getContext(), when (type) {
                1 -> 160
                101 -> 80
                else -> 220
            }
        )
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isClippingEnabled = false
        contentUsesAddressLayout = false
        inflateAndAttachContent(R.layout.pop_simple_order_shose)
        if(type != 101){
            mAdapter.gravityCenter = false
        } else {
            isFocusable = true
            isOutsideTouchable = true
            mAdapter.gravityCenter = true
        }
    }

    private fun inflateAndAttachContent(layoutRes: Int) {
        // Each call builds a fresh view tree, re-registers the dismiss listener and re-binds
        // mAdapter to the new RecyclerView through initRecycler.
        val contentView = LayoutInflater.from(mContext).inflate(layoutRes, null)
        this.contentView = contentView
        //设置弹出窗体的背景
        this.setBackgroundDrawable(ColorDrawable(0x0000000))
        setOnDismissListener {
            // type is read at dismiss time, so the callback fires only if the last setListData
            // call used 13.
            if (type == 13) {
                onSpecSearchDismiss?.invoke()
            }
        }
        // The cast throws if the inflated layout has no RecyclerView with this id.
        rv_list = contentView.findViewById<View>(R.id.rv_list) as RecyclerView
        initRecycler()
    }

    /**
     * 确保内容布局与业务类型一致（地址列表多一行“添加地址”）。
     */
    private fun ensureContentLayout(addressLayout: Boolean) {
        if (addressLayout == contentUsesAddressLayout) {
            return
        }
        inflateAndAttachContent(if (addressLayout) R.layout.pop_simple_order_shose_address else R.layout.pop_simple_order_shose)
        contentUsesAddressLayout = addressLayout
    }

    /** 弹窗卡片左右留白之和，用于宽度计算 */
    private val cardMarginHorizontalPx: Int
        get() = UIUtils.dip2px(GlobalApplication.getContext(), 16f)

    private val cardMarginVerticalPx: Int
        get() = UIUtils.dip2px(GlobalApplication.getContext(), 18f)

    /**
     * 地址列表可用高度，随底部「添加地址」块高度变化，不低于 40dp
     */
    private fun addressListMaxViewportPx(headerH: Int, previewedList: Int): Int {
        val floor = UIUtils.dip2px(GlobalApplication.getContext(), 40f)
        // The second argument receives the rv_list padding. Example: a 1800px cap, 54px vertical
        // margin, 24px padding and a 150px footer leave 1572px, never less than the 40dp floor.
        return (popupMaxTotalHeightPx - cardMarginVerticalPx - previewedList - headerH).coerceAtLeast(floor)
    }

    /** 按给定宽度测得 `iv_add_address` 的高度，用于地址弹窗总高；未显示时为 0 */
    private fun measureAddressFooterBlockHeightPx(contentWidth: Int): Int {
        // Returns 0 when the base layout lacks this view. The coerceAtLeast(1) below makes a
        // visible entry count as at least 1px.
        val addressEntry = contentView.findViewById<ImageView>(R.id.iv_add_address) ?: return 0
        if (addressEntry.visibility != View.VISIBLE) {
            return 0
        }
        val wSpec = View.MeasureSpec.makeMeasureSpec(contentWidth.coerceAtLeast(0), View.MeasureSpec.EXACTLY)
        val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        addressEntry.measure(wSpec, hSpec)
        return addressEntry.measuredHeight.coerceAtLeast(1)
    }

    /**
     * 地址类：总高 = 内边距 + 可随条数增长的列表高度 + 添加地址块高度，条数多时在上限处滚动
     */
    private fun measureAddressPopupHeightPx(): Int {
        // Falls back to 220dp when width is not a positive pixel value, for example a LayoutParams
        // constant.
        val listW = (if (width > 0) width else UIUtils.dip2px(GlobalApplication.getContext(), 220f))
            .minus(cardMarginHorizontalPx)
            .coerceAtLeast(0)
        val addressFooterH = measureAddressFooterBlockHeightPx(listW)
        val pad = (rv_list?.paddingTop ?: 0) + (rv_list?.paddingBottom ?: 0)
        val cardHPad = pad + cardMarginVerticalPx
        val maxViewport = addressListMaxViewportPx(addressFooterH, pad)
        // Example: 3 rows of 150px give 450px, limited by the viewport, so beyond that the list
        // scrolls instead of growing.
        val itemsH = (mAdapter.data.size * itemHeight).coerceAtMost(maxViewport)
        val fillTotal = cardHPad + itemsH + addressFooterH
        // Even with no data, the floor reserves one row plus the footer and padding.
        val minList = cardHPad + addressFooterH + itemHeight.coerceAtMost(maxViewport)
        return fillTotal.coerceIn(minList, popupMaxTotalHeightPx)
    }

    /**
     * 最小总高：非地址类为 48dp；地址类按一行条目与「添加地址」块估算
     */
    private fun computePopupMinHeightPx(): Int {
        // Non-address popups only need the fixed 48dp floor, so no measuring is done.
        if (!contentUsesAddressLayout) {
            return UIUtils.dip2px(GlobalApplication.getContext(), 48f)
        }
        val innerW = (if (width > 0) width else UIUtils.dip2px(GlobalApplication.getContext(), 220f)).minus(cardMarginHorizontalPx).coerceAtLeast(0)
        val footerH = measureAddressFooterBlockHeightPx(innerW)
        val pad = (rv_list?.paddingTop ?: 0) + (rv_list?.paddingBottom ?: 0)
        val maxViewport = addressListMaxViewportPx(footerH, pad)
        return cardMarginVerticalPx + pad + footerH + itemHeight.coerceAtMost(maxViewport)
    }

    /** 根据条数、footer、内边距计算期望总高（px），封顶与下限绑定 */
    private fun measurePopupContentHeight(): Int {
        if (contentUsesAddressLayout) {
            return measureAddressPopupHeightPx()
        }
        val pad = (rv_list?.paddingTop ?: 0) + (rv_list?.paddingBottom ?: 0)
        // Example: 300px of list with 54px margin and 24px padding gives 378px, then capped at
        // popupMaxTotalHeightPx and raised to at least 48dp.
        val listHeight = measureListBlockHeightPx()
        val minH = UIUtils.dip2px(GlobalApplication.getContext(), 48f)
        val contentH = cardMarginVerticalPx + pad + listHeight
        val capped = contentH.coerceAtMost(popupMaxTotalHeightPx)
        return capped.coerceAtLeast(minH)
    }

    /** 列表块高度（px）：条数较少时逐项测量，否则按固定行高估算 */
    private fun measureListBlockHeightPx(): Int {
        // An empty list is still sized as one row.
        val dataCount = mAdapter.data.size.coerceAtLeast(1)
        // The 36dp footer estimate is added only on the row-height path, since the measured path
        // already counts it.
        val footerH = if (mAdapter.footerLayoutCount > 0) {
            UIUtils.dip2px(GlobalApplication.getContext(), 36f)
        } else {
            0
        }
        // Up to five entries are measured individually. For more, for example 8 rows at 150px with
        // a footer, the result is 1200px plus 36dp.
        val listHeight = if (dataCount <= 5) {
            val measured = tryMeasureAdapterItemsHeightPx()
            // 逐项测量结果已包含 footer
            if (measured > 0) return measured
            dataCount * itemHeight
        } else {
            dataCount * itemHeight
        }
        return listHeight + footerH
    }

    /** 在当前适配器数据下逐项测量总高（px），用于获取“加载完成后的真实高度” */
    private fun tryMeasureAdapterItemsHeightPx(): Int {
        // Returns 0 whenever measuring is impossible, so measureListBlockHeightPx falls back to
        // fixed row heights.
        val recycler = rv_list ?: return 0
        // itemCount comes from the adapter, so footer views it holds are measured along with the
        // data rows.
        val itemCount = mAdapter.itemCount
        if (itemCount <= 0) {
            return 0
        }

        // 宽度优先使用 recycler 已布局宽度；若为 0，则按窗口宽度 - 外边距估算
        val measureWidth = when {
            recycler.width > 0 -> recycler.width
            width > 0 -> (width - cardMarginHorizontalPx).coerceAtLeast(0)
            else -> (UIUtils.dip2px(GlobalApplication.getContext(), 220f) - cardMarginHorizontalPx)
                .coerceAtLeast(0)
        }
        if (measureWidth <= 0) return 0

        val widthSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        var total = 0
        return try {
            for (position in 0 until itemCount) {
                val viewType = mAdapter.getItemViewType(position)
                // Creates and binds throwaway holders outside the RecyclerView's pool, so nothing
                // is attached or shown.
                val holder = mAdapter.createViewHolder(recycler, viewType) as BaseViewHolder
                mAdapter.onBindViewHolder(holder, position)

                val itemView = holder.itemView
                if (itemView.layoutParams == null) {
                    // fallback：给一个安全的 layoutParams，避免 measure 被动抛错
                    itemView.layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                itemView.measure(widthSpec, heightSpec)
                total += itemView.measuredHeight
            }
            total
        } catch (e: Exception) {
            Log.e("SimpleOrderListPopWin", "Failed to measure list items", e)
            0
        }
    }

    /**
     * Sets height immediately without animation. A later updatePopupHeight then starts from this
     * value and skips animating if nothing changed.
     */
    fun getListViewHeight(): Int {
        val desired = measurePopupContentHeight()
        // “最终高度”以加载后条数计算结果为准，并立刻更新 popup 高度，避免后续动画从旧高度过渡
        height = desired
        return desired
    }

    /**
     * 设置列表数据
     * @param isFirst 是否为首次加载（替换数据并滚动到顶部）
     * @param type 列表类型：1 支持分页加载更多，3 商品搜索，7 地址，13 规格二次搜索
     */
    fun setListData(list: MutableList<out T>?, isFirst: Boolean = false, type:Int? = 0) {
        // The layout is chosen from the argument before this.type is updated, so the dismiss
        // listener and load-more check see the new type afterwards.
        ensureContentLayout(type == 7)
        this.type = type
        if(type == 13){
            // 规格二次搜索：允许响应弹窗外部的触摸
            isOutsideTouchable = true
        }
        mAdapter.skuSearchMode = type == 13
        if (isFirst) {
            rv_list?.layoutManager?.scrollToPosition(0)
            // A null list becomes empty data.
            mAdapter.setNewData((list as List<T>?) ?: ArrayList<T>())
        } else {
            // For types other than 1, non-first calls change no data.
            if (type == 1) {
                mAdapter.addData(list as List<T>)
            }
        }

        updateProductSearchMoreTip(type)
        if(type != 1) {
            disableLoadMore()
        } else {
            // A page of fewer than 20 rows is taken as the last page. Exactly 20 keeps load-more
            // enabled.
            if((list?.size ?: 0) < 20) {
               disableLoadMore()
            }else {
                mAdapter.setEnableLoadMore(true)
                mAdapter.loadMoreComplete()
            }
        }

        // The entry exists only in the address layout. Its visibility and click listener are
        // refreshed on every call.
        val addressEntry = contentView.findViewById<ImageView>(R.id.iv_add_address)
        if (addressEntry != null) {
            addressEntry.visibility = if (type == 7) View.VISIBLE else View.GONE
            addressEntry.setOnClickListener {
                addAddressListener?.invoke()
            }
        }
        // 按加载后的行数在下一帧更新弹窗高度
        updatePopupHeight(type)

    }

    /**
     * 商品搜索：当已加载达到 200 行时在列表底部提示可优化搜索条件
     */
    private fun updateProductSearchMoreTip(type: Int?) {
        // The footer is cleared on every call, so the tip appears only while the current data is
        // type 3 with 200 or more rows.
        mAdapter.removeAllFooterView()
        if (type == 3 && mAdapter.data.size >= 200) {
            val tip = LayoutInflater.from(mContext).inflate(R.layout.item_product_search_more_tip, rv_list, false)
            mAdapter.setFooterView(tip)
        }
    }

    private fun disableLoadMore() {
        mAdapter.setEnableLoadMore(false)
        // Load-more is disabled now and again once the posted task on rv_list runs.
        rv_list?.post {
            mAdapter.setEnableLoadMore(false)
        }
    }

    /**
     * 在下一帧按内容重新计算 PopupWindow 高度，并用短动画过渡，避免高度突跳。
     */
    fun updatePopupHeight(type: Int? = 0) {
        // Posted so measuring happens after the new data has been laid out. Nothing happens if the
        // popup is not showing.
        rv_list?.post {
            if (!isShowing) return@post

            val minH = computePopupMinHeightPx()
            // 目标高度：在最小高度与上限之间
            val defaultHeight = measurePopupContentHeight().coerceAtLeast(minH).coerceAtMost(popupMaxTotalHeightPx)
            // A non-positive height, such as WRAP_CONTENT, starts at the target, so no animation
            // runs and the height is left as it is.
            val startHeight = if (height > 0) height.coerceAtLeast(minH) else defaultHeight
            if (startHeight == defaultHeight) return@post

            ValueAnimator.ofInt(startHeight, defaultHeight).apply {
                duration = 200L
                interpolator = DecelerateInterpolator()
                addUpdateListener { animator ->
                    if (!isShowing) {
                        animator.cancel()
                        return@addUpdateListener
                    }
                    val animatedHeight = animator.animatedValue as Int
                    try {
                        update(width, animatedHeight)
                    } catch (e: Exception) {
                        // Popup 可能在动画过程中被 dismiss / window 尚未 attach
                        Log.e("SimpleOrderListPopWin", "Failed to update popup height", e)
                        animator.cancel()
                    }
                }
                start()
            }
        }
    }

    /**
     * Lets callers end paging the same way non-paging types do.
     */
    fun loadMoreEnd() {
        disableLoadMore()
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(mContext)
        rv_list?.layoutManager = layoutManager
        // Forwards the clicked item, then closes the popup.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            btnListener?.onItemClick(adapter.data[position] as T)
            dismiss()
        }
        // The listener is registered with the current rv_list, and each re-inflation registers it
        // again with the new one.
        mAdapter.setOnLoadMoreListener({
            // 分页加载更多只在 type=1 场景下处理
            if(type != 1) {
                disableLoadMore()
            } else {
                loadMoreListener?.invoke()
            }
        }, rv_list)

        mAdapter.setOnItemLongClickListener { adapter, view, position ->
            val item = adapter.data[position]
            // Only the position is stored here. The row is removed when the caller invokes
            // refreshAdapterAfterDel after handling onItemLongClick.
            checkedPosition = position
            val pop = DelTipsPopupWin(mContext)
            pop.setDelListener {
                btnListener?.onItemLongClick(item as T)
            }
            pop.showAsViewTop(view)
            //消费长按事件，避免事件穿透
            true
        }

        rv_list?.adapter = mAdapter
    }

    /**
     * -1 means no row is pending removal.
     */
    var checkedPosition = -1

    fun refreshAdapterAfterDel() {
        // Resetting after removal makes repeated calls do nothing until another long click.
        if (checkedPosition != -1) {
            mAdapter.remove(checkedPosition)
            checkedPosition = -1
        }
    }

    /**
     * 设置屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示不透明
     */
    fun backgroundAlpha(context: Activity?, bgAlpha: Float) {
        // Changes the alpha of the whole Activity window and adds FLAG_DIM_BEHIND on every call. A
        // null Activity does nothing.
        val lp = context?.window?.attributes
        lp?.alpha = bgAlpha //0.0-1.0
        context?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        context?.window?.attributes = lp
    }

    fun setAddAddressListener(listener: (() -> Unit)? = null) {
        this.addAddressListener = listener
    }

    override fun dismiss() {
        super.dismiss()
        Log.i("-->--", "SimpleOrderListPopWin dismiss: ")
        // The cast throws ClassCastException if the popup was built with a non-Activity Context.
        // It always restores full opacity.
        backgroundAlpha(mContext as Activity, 1.0f)

    }
}
