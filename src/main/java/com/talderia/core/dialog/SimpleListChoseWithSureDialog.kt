/*
 * Builds a dialog that lists items in a RecyclerView with a cancel button and a confirm button;
 * confirm hands the chosen item to the listener. The AlertDialog is created lazily on the first
 * show(), and dismiss and cancel act only on that instance. The choice lives in the adapter's
 * currentItem, which a tap sets and which binding also sets for a selected template. A tap also
 * moves the template isSelect flags and rebinds the list. When the dialog shows, the list height
 * is capped so that the buttons stay on screen.
 */
package com.talderia.core.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.R
import com.talderia.core.data.YunPrintTemplateData
import kotlinx.android.extensions.LayoutContainer

class SimpleListChoseWithSureDialog<T> @SuppressLint("ResourceType")
constructor(context: Context) :
    AlertDialog.Builder(context), LayoutContainer {
    /**
     * This stays null until the first show(), so dismiss and cancel do nothing before then.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * The view is inflated once, at construction, so its views and adapter persist across repeated
     * shows.
     */
    private val mView: View = View.inflate(context, R.layout.dialog_product_stock_check, null)
    var coreSimpleListAdapter: CoreSimpleListAdapter2<T>? = null
    private var btnListener: OnItemClickListener<T>? = null

    override val containerView: View
        get() = mView


    init {
        setView(mView)
        initRecycler()
        // The title view is hidden; visible text goes to tv_tip through setTitle.
        containerView.findViewById<TextView>(R.id.tv_title).visibility=View.GONE
        containerView.findViewById<TextView>(R.id.btn_left).setOnClickListener {
            dismiss()
        }
        containerView.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            // With no item chosen, confirm does nothing and the dialog stays open.
            coreSimpleListAdapter?.currentItem?.let {
                btnListener?.onItemClick(it)
                dismiss()
            }
        }
    }

    fun setBtnTopListener(btnListener: SimpleListChoseWithSureDialog.OnItemClickListener<T>): SimpleListChoseWithSureDialog<T> {
        this.btnListener=btnListener
        return this
    }

    fun setListData(custBeans: List<T>): SimpleListChoseWithSureDialog<T> {
        // The old choice is cleared before new data arrives, so confirm cannot return an item from
        // the previous list. Binding sets it again if a new template is already marked isSelect.
        coreSimpleListAdapter?.currentItem = null
        coreSimpleListAdapter?.setNewData(custBeans)
        return this
    }

    /** 设置提示文字（tv_tip） */
    fun setTitle(text: String? = ""): SimpleListChoseWithSureDialog<T> {
        containerView.findViewById<TextView>(R.id.tv_tip).text=text
        return this
    }
    private fun initRecycler() {
        coreSimpleListAdapter = CoreSimpleListAdapter2<T>(R.layout.core_item_simple_list)
        // The list gets 10dp of padding on the left and right and none on the top or bottom.
        containerView.findViewById<RecyclerView>(R.id.rv_list).setPadding(
            UIUtils.getDimens(
                GlobalApplication.getContext(),
                R.dimen.dp_10
            ), 0,  UIUtils.getDimens(
                GlobalApplication.getContext(),
                R.dimen.dp_10
            ), 0)
        containerView.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        containerView.findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            DefaultSpaceItemDecoration(
                UIUtils.getDimens(
                    GlobalApplication.getContext(),
                    R.dimen.dp_10
                )
            )
        )
        containerView.findViewById<RecyclerView>(R.id.rv_list).adapter = coreSimpleListAdapter

        // The tap handler clears isSelect on every template and marks the tapped one, then rebinds
        // every row so that only one row looks selected. Items that are not templates still become
        // currentItem but show no visual change.
        coreSimpleListAdapter?.onItemClickListener = {
            coreSimpleListAdapter?.data?.forEach {
                if(it is YunPrintTemplateData){
                    it.isSelect=false
                }
            }
            if(coreSimpleListAdapter?.currentItem is YunPrintTemplateData){
                (coreSimpleListAdapter?.currentItem as? YunPrintTemplateData)?.isSelect=true
            }
            coreSimpleListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * This closes only the dialog built by show(), and only while it is showing.
     */
    fun dismiss() {
        if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
        }
    }

    fun cancel() {
        if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.cancel()
            }
        }
    }

    override fun show(): AlertDialog {
        // The dialog is created once and reused, so later shows keep the same list and selection.
        if (null == alertDialog) {
            var alertDialog = create()
            // The height is applied once the dialog is showing and its view is attached.
            alertDialog.setOnShowListener {
                applyRecyclerListMaxHeightForVisibleButtons()
            }
            this.alertDialog = alertDialog
        }

        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }

        // The transparent background is set again on every show, after the window exists.
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog as AlertDialog
    }

    /**
     * 按当前屏幕高度限制列表高度（下限 72dp，上限为 [R.dimen.dialog_print_template_list_max_height]），
     * 并将 weight 置为 0，使底部按钮保持可见。
     */
    private fun applyRecyclerListMaxHeightForVisibleButtons() {
        val ctx = mView.context
        val metrics = ctx.resources.displayMetrics
        // The height is the screen height minus 210dp, clamped between 72dp and the dimension
        // resource. For example, a 2000px screen at density 3 gives 2000 - 630 = 1370px, which is
        // then clamped.
        val maxHeightByScreen = metrics.heightPixels - UIUtils.dip2px(ctx, 210f)
        val maxHeight = maxHeightByScreen
            .coerceIn(
                UIUtils.dip2px(ctx, 72f),
                ctx.resources.getDimensionPixelSize(R.dimen.dialog_print_template_list_max_height)
            )
        val lp = containerView.findViewById<RecyclerView>(R.id.rv_list).layoutParams
        val params = lp as? LinearLayout.LayoutParams
            ?: return
        // The params are reassigned only when they change. Weight 0 makes the fixed height apply
        // instead of the weighted share.
        if (params.height != maxHeight || params.weight != 0F) {
            params.height = maxHeight
            params.weight = 0F
            containerView.findViewById<RecyclerView>(R.id.rv_list).layoutParams = params
        }
        containerView.findViewById<RecyclerView>(R.id.rv_list).requestLayout()
    }

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }
    /**
     * The adapter tracks the tapped item in currentItem and reports taps through a no-argument
     * callback instead of passing the item.
     */
    class CoreSimpleListAdapter2<T>(layoutResId: Int) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId,null) {
        var currentItem: T?=null
        var onItemClickListener: (() -> Unit)? = null

        override fun convert(helper: BaseViewHolder, item: T) {

            val llRoot = helper.getView<TextView>(R.id.tv_item)
            if(item is YunPrintTemplateData){
                llRoot.text = item.templateName
                // A null isSelect counts as not selected.
                llRoot.isSelected=item.isSelect == true
                if(llRoot.isSelected){
                    // Binding a selected template records it, so a template marked before display
                    // becomes the confirm target without a tap.
                    currentItem=item
                    llRoot.setTextColor(Color.WHITE)
                    llRoot.setBackgroundResource(R.drawable.shape_5_7468f2)
                 }else{
                     llRoot.setTextColor(ContextCompat.getColor(llRoot.context, R.color.color_7468F2))
                     llRoot.setBackgroundResource(R.drawable.shape_6radius_e3e1fd)
                 }

            }

            llRoot.setOnClickListener {
                // Items of every type are recorded on a tap, not just templates.
                currentItem=item
                onItemClickListener?.invoke()
            }

        }
    }
}
