/*
 * Builds a bottom dialog listing products for a below-cost-price check, where the user can edit
 * each unit price or delete rows before confirming. The builder inflates its own layout, fills a
 * BaseQuickAdapter with the products, and creates the AlertDialog lazily on the first show. Price
 * edits are written straight into each ProductBean's unitPrice and deletions are recorded in
 * uniqueIds. Both are handed to BtnListener.onBtnOkClick when the save button is tapped, and any
 * other click goes to onBtnCancelClick.
 */
package com.talderia.simple_order.order

import android.content.Context
import android.text.Editable
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.dialog_product_stock_check_new.*

//商品低于进货价校验的弹窗
@ContainerOptions(CacheImplementation.SPARSE_ARRAY) // SparseArray view cache
class ProductCostPriceCheckDialog(context: Context, var productItems: List<ProductBean>) :
    AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {

    // Inflated with a null parent and attached through setView in init; synthetic views such as
    // tv_title resolve against this view.
    override val containerView: View = View.inflate(context, R.layout.dialog_product_stock_check_new, null)

    private var alertDialog: AlertDialog? = null
    var btnOkListener: BtnListener? = null

    lateinit var productAdapter: ProductCostPriceCheckAdapter

    // Collects the uniqueId of each deleted row in delete order; it is not cleared here, so
    // showing the same builder again keeps earlier deletions.
    var uniqueIds = ArrayList<String>()

    init {
        setView(containerView)
        productAdapter = ProductCostPriceCheckAdapter(productItems)
        // This setting only changes the title and button texts; the save click is handled the same
        // way in both cases.
        if (MpsUtils.isOrderCheckCostPricePrompt()) {
            tv_title.text = Html.fromHtml("以下货品低于进货价，<br>可忽略异常继续开单")
            tv_save.text = "继续开单"
        } else {
            tv_title.text = Html.fromHtml("以下货品低于进货价，<br>若需继续开单请删除商品或调整价格")
            tv_save.text = "确认"
        }
        tv_cancel.setOnClickListener(this)
        tv_save.setOnClickListener(this)
        tv_close.setOnClickListener(this)
        initRecycler()
    }

    private fun initRecycler() {
        rv_list.layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        // A divider is added only when there are at least two rows at build time.
        if (productItems.size > 1) {
            rv_list.addItemDecoration(DividerItemDecoration(GlobalApplication.getContext(), DividerItemDecoration.VERTICAL))
        }
        rv_list.adapter = productAdapter
        productAdapter.setOnItemChildClickListener { adapter, view, i ->
            val bean = adapter.data[i] as ProductBean
            when (view.id) {
                R.id.iv_delete -> {
                    // remove(i) drops the row from the adapter data, so the list later passed to
                    // onBtnOkClick excludes it; uniqueId must be non-null here or the call throws.
                    productAdapter.remove(i)
                    uniqueIds.add(bean.uniqueId!!)
                }
            }
        }
    }

    //设置OK按钮点击事件
    fun setBtnOkListener(btnOkListener: BtnListener): ProductCostPriceCheckDialog {
        this.btnOkListener = btnOkListener
        return this
    }

    // Acts only on a dialog that show() has already created and that is still showing.
    fun dismiss() {
        alertDialog?.run {
            if (isShowing)
                dismiss()
        }
    }

    override fun show(): AlertDialog {
        // The dialog is created once and reused, so repeated show() calls keep the same dialog and
        // its list state.
        alertDialog = alertDialog ?: create()

        alertDialog?.run {
            if (!isShowing) {
                show()
            }
            // Window styling is applied on every show(): no background drawable, bottom gravity,
            // and the full display width.
            window?.setWindowAnimations(R.style.Animation_Bottom_Dialog)//加载动画

            window?.setBackgroundDrawable(null)

            val attributes = window?.attributes

            attributes?.gravity = Gravity.BOTTOM//出现在最底部

            val windowManager = window?.windowManager

            windowManager?.defaultDisplay?.let {
                attributes?.width = it.width//设置宽度
                // For example, a 2000 px tall display gives a 1400 px window, and the content view
                // is set to the same height.
                attributes?.height = (it.height.times(0.7)).toInt()// 设置弹出窗口的高度
                ViewUtil.setViewHeightPx(containerView, (it.height.times(0.7)).toInt())
                window?.setAttributes(attributes)
            }
        }

        return alertDialog!!
    }

    override fun onClick(v: View) {

        // The keyboard is hidden first so an open price edit does not stay on screen after the
        // dialog closes.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(alertDialog?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        when (v.id) {
            R.id.tv_save -> {
                // productAdapter.data already holds the edited unitPrice values, because the
                // watchers write into the beans.
                btnOkListener?.onBtnOkClick(uniqueIds, productAdapter.data)
                dismiss()
            }
            else -> {
                // tv_cancel and tv_close both end up here.
                btnOkListener?.onBtnCancelClick()
                dismiss()
            }
        }
    }

    interface BtnListener {
        fun onBtnOkClick(uniqueIds: List<String>, productItems: List<ProductBean>)
        fun onBtnCancelClick()
    }

    class ProductCostPriceCheckAdapter(productItems: List<ProductBean>) :
        BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_product_cost_price_check, productItems) {

        /**
         * Binds the name, the optional "/unit" suffix, the cost line and an editable price field
         * for one product.
         */
        override fun convert(helper: BaseViewHolder, item: ProductBean) {
            helper.setText(R.id.tv_order_no, item.goodsName)
            val unitName = item.unitName ?: ""
            helper.setText(R.id.tv_unit, if (unitName.isNotEmpty()) "/$unitName" else "")
            val unitCostPrice = item.unitCostPrice
            // The cost line is shown only with cost-price permission and a non-empty
            // unitCostPrice.
            if (MpsUtils.hasCostPricePower() && !unitCostPrice.isNullOrEmpty()) {
                helper.setText(R.id.tv_cost_price, Constants.associationCostPriceName + "：¥" + MpsUtils.changeValue(unitCostPrice) + "/" + unitName)
                helper.setGone(R.id.tv_cost_price, true)
            } else {
                helper.setGone(R.id.tv_cost_price, false)
            }
            helper.addOnClickListener(R.id.iv_delete)
            val text = helper.getView<EditText>(R.id.et_price)
            // Rows are recycled, so the watcher left by the previous item is removed before
            // setText; otherwise setting the text would overwrite that item's price.
            val watcher = text.getTag(R.id.tag_first)
            if (watcher is SimpleTextWatcher) {
                text.removeTextChangedListener(text.getTag(R.id.tag_first) as SimpleTextWatcher)
            }
            // A price of 0.0 is shown as an empty field.
            text.setText(if (MpsUtils.toDouble(item.unitPrice) == 0.0) "" else MpsUtils.changeValue(item.unitPrice))

            val listener = object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    // The input is passed through checkInputValue with limits 7 and 4, then stored
                    // trimmed; an empty field stores an empty string.
                    AppUtils.checkInputValue(s, 7, 4)
                    item.unitPrice = s.trim().toString()
                }
            }
            text.addTextChangedListener(listener)
            // The watcher is kept under tag_first so that the next bind can detach it.
            text.setTag(R.id.tag_first, listener)
        }
    }
}
