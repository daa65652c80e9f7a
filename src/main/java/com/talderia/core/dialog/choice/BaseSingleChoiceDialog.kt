/*
 * Builds a single-choice list dialog. initDialog must be called first, because setTitle,
 * setConfirmButtonText and initAdapter look up views inside the content it sets. initAdapter wires
 * the adapter, the empty view and the buttons around one shared field, selectPosition. Row clicks
 * write that field, and the adapter's selection lambda reads it. The confirm button hands the
 * chosen position and item to the caller. showDialog shows the dialog, then sizes the window and
 * caps the list height with a measured or estimated content height.
 */
package com.talderia.core.dialog.choice

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MyItemDecoration
import com.talderia.core.R

class BaseSingleChoiceDialog(val mContext: Context) : Dialog(mContext) {

    val mView: View = View.inflate(mContext, R.layout.dialog_base_single_choice, null)
    /**
     * -1 means nothing is chosen. Confirm refuses to close while it stays -1.
     */
    var selectPosition = -1

    private var confirmButtonText: String = "确认"
    private var emptySelectionToast: String = "请选择"
    private var itemTextSizeSp: Float = 14f

    /**
     * Cancelable is off, so only the cancel or confirm button closes the dialog.
     */
    fun initDialog(): BaseSingleChoiceDialog {
        setContentView(mView)
        setCancelable(false)
        return this
    }

    fun setConfirmButtonText(text: String): BaseSingleChoiceDialog {
        confirmButtonText = text
        findViewById<TextView>(R.id.tv_next).text = text
        return this
    }

    fun setEmptySelectionToast(text: String): BaseSingleChoiceDialog {
        emptySelectionToast = text
        return this
    }

    fun setItemTextSizeSp(sizeSp: Float): BaseSingleChoiceDialog {
        itemTextSizeSp = sizeSp
        return this
    }

    var maxSize = -1

    fun <T> initAdapter(
        data: ArrayList<T>?,
        itemContent: (bean: T) -> String?,
        itemIsSelect: (bean: T) -> Boolean,
        itemClickListener: ((position: Int, bean: T?) -> Unit)? = null
    ): BaseSingleChoiceDialog {

        // Example: for four items with item 2 preselected, binding rows 0 and 1 returns false and
        // binding row 2 sets selectPosition to 2. After the user taps row 3, only row 3 is marked.
        val adapter = BaseSingleChoiceAdapter<T>(
            itemContent,
            { bean, position ->
                // Once a position is chosen it wins; otherwise the first preselected item becomes the selection
                if (selectPosition != -1) {
                    position == selectPosition
                } else {
                    if (itemIsSelect(bean)) {
                        selectPosition = position
                        true
                    } else {
                        false
                    }
                }
            },
            itemTextSizeSp
        )
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            MyItemDecoration()
                .setColor(R.color.divider_line)
                .setDividerHeight(1f)
        )

        // Shown by the adapter when data is null or empty.
        val view = View.inflate(mContext, R.layout.mps_dialog_empty, null).apply {
            this.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        }
        adapter.setEmptyView(view)

        adapter.setNewData(data)

        // Every row is redrawn so that the old mark clears and the new one shows.
        adapter.setOnItemClickListener { adapter, view, position ->
            this.selectPosition = position
            this.notifyDataSetChanged()
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            this.dismiss()
        }
        findViewById<TextView>(R.id.tv_next).text = confirmButtonText
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if (selectPosition == -1) {
                ToastUtils.showToast(emptySelectionToast)
                return@setOnClickListener
            }
            this.dismiss()
            // The item is null when data is null, empty or shorter than the position. For example,
            // position 2 with three items gives data[2].
            itemClickListener?.invoke(selectPosition,if(!data.isNullOrEmpty() && selectPosition >=0 ) {
                if(data.size > selectPosition){
                    data[selectPosition]
                } else null
            } else null)
        }

        return this
    }

    fun notifyDataSetChanged() {
        findViewById<RecyclerView>(R.id.rv_list).adapter?.notifyDataSetChanged()
    }

    fun setTitle(text: String): BaseSingleChoiceDialog {
        findViewById<TextView>(R.id.tv_title).text = text
        return this
    }

    /**
     * A second call while the dialog is visible does nothing. The window attributes are set after
     * show, and the window is widened to the display width.
     */
    fun showDialog() {
        if (isShowing)
            return
        show()
        applyListMaxHeight()
        window?.setBackgroundDrawable(null)
        window?.setDimAmount(0.7F)
        val params = window?.attributes
        params?.gravity = Gravity.CENTER
        params?.width = window?.windowManager?.defaultDisplay?.width!!
        window?.attributes = params
    }

    private fun applyListMaxHeight() {
        // Posted so it runs after the first layout pass, when the list has a width to measure
        // against.
        findViewById<RecyclerView>(R.id.rv_list).post {
            val itemCount = findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount ?: return@post
            // An empty list keeps its layout height, so the empty view is not squeezed.
            if (itemCount == 0) return@post

            val maxHeightPx =
                mContext.resources.getDimensionPixelSize(R.dimen.dialog_print_template_list_max_height)
            // The list grows with its content but never past the max-height dimension, and scrolls
            // beyond that.
            val desiredHeightPx =
                measureListContentHeight(itemCount).coerceAtMost(maxHeightPx)

            val lp = findViewById<RecyclerView>(R.id.rv_list).layoutParams as? LinearLayout.LayoutParams ?: return@post
            if (lp.height != desiredHeightPx) {
                lp.height = desiredHeightPx
                findViewById<RecyclerView>(R.id.rv_list).layoutParams = lp
            }
        }
    }

    private fun measureListContentHeight(itemCount: Int): Int {
        // Before layout the width is still zero, so the screen width minus 46dp on each side is
        // used.
        val maxWidth = findViewById<RecyclerView>(R.id.rv_list).width.takeIf { it > 0 }
            ?: (mContext.resources.displayMetrics.widthPixels - UIUtils.dip2px(mContext, 46f) * 2)

        val widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        findViewById<RecyclerView>(R.id.rv_list).measure(widthSpec, heightSpec)
        // A measured height of zero or less falls through to the estimate below.
        if (findViewById<RecyclerView>(R.id.rv_list).measuredHeight > 0) {
            return findViewById<RecyclerView>(R.id.rv_list).measuredHeight
        }

        // Measuring gave nothing: estimate from item and divider heights
        val itemHeight =
            UIUtils.dip2px(mContext, if (itemTextSizeSp >= 18f) 48f else 44f)
        val dividerHeight = UIUtils.dip2px(mContext, 1f)
        // For five rows at 14sp this gives 44dp × 5 + 1dp × 4, which is 224dp in pixels. One row
        // has no divider.
        return itemHeight * itemCount + dividerHeight * (itemCount - 1).coerceAtLeast(0)
    }
}
