/*
 * Shows a non-cancelable bottom dialog listing products with changed units, each row backed by
 * ProductUnitCheckAdapter. Tapping a row's delete icon removes it from the adapter and appends its
 * uniqueId to uniqueIds. Save passes those ids to the registered BtnListener and dismisses. Cancel
 * and close only dismiss. The adapter, listeners and recycler are wired during construction, and
 * window size and position are set in show().
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Context
import android.text.Html
import android.view.Display
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.common.GlobalApplication
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.HtmlUtils
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions

@ContainerOptions(CacheImplementation.SPARSE_ARRAY)
class ProductUnitCheckDialog(context: Context,var productItems:List<ProductBean>,var personType: Int):Dialog(context) {
    private var mContext = context
    val mView = View.inflate(context,R.layout.dialog_product_unit_check,null)
    lateinit var productAdapter: ProductUnitCheckAdapter
    /**
     * Accumulates ids in delete order and is handed out by reference on save.
     */
    var uniqueIds: ArrayList<String> =  arrayListOf()
    var btnOkListener:BtnListener? = null

    init {
        setContentView(mView)
        mView.findViewById<TextView>(R.id.tv_title).text =Html.fromHtml("${HtmlUtils.formatRed("单位变更")}，若需继续开单请删除<br>或更改开单时选择的单位")
        // Works on a copy of productItems, so removing rows changes the adapter's data but not
        // productItems.
        productAdapter = ProductUnitCheckAdapter(productItems.toMutableList(),personType)
        setCancelable(false)

        initListener()
        initRecycler()
    }


    interface BtnListener{
        fun onBtnOkClick(uniqueIds: List<String>)

        fun onBtnCancelClick()
    }


    /**
     * Returns the dialog so setting the listener can be chained with show().
     */
    fun setBtnOkListener(btnOkListener:BtnListener):ProductUnitCheckDialog{
        this.btnOkListener = btnOkListener
        return this
    }


    private fun initListener() {
        mView.findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // With no listener set, save just dismisses and the collected ids are dropped.
            btnOkListener?.onBtnOkClick(uniqueIds)
            dismiss()
        }

        mView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        mView.findViewById<AppCompatImageView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     *  商品列表
     */
    private fun initRecycler() {
        mView.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        // The divider is added only when more than one product was passed at construction.
        if (productItems.size > 1) {
            val dividerItemDecoration = DividerItemDecoration(GlobalApplication.getContext(), DividerItemDecoration.VERTICAL)
            mView.findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(dividerItemDecoration)
        }
        mView.findViewById<RecyclerView>(R.id.rv_list).adapter = productAdapter

        productAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, i: Int ->
            val bean = adapter.data[i] as ProductBean
            if(view.getId() == R.id.iv_delete){
                productAdapter.remove(i)
                // The bean is read before removal, and its uniqueId must be non-null or the !!
                // throws.
                uniqueIds.add(bean.uniqueId!!)
            }
        }
    }

    override fun show() {
        // The window attributes are changed after super.show(), pinning the dialog to the bottom
        // and sizing it to the full display width and height.
        super.show()
        val dialogWindow = this.window
        dialogWindow?.setWindowAnimations(R.style.Animation_Bottom_Dialog_New)
        this.window?.setBackgroundDrawable(null)
        val lp = this.window?.attributes
        lp?.gravity = Gravity.BOTTOM
        val d: Display = window!!.windowManager.defaultDisplay
        lp?.width = d.width
        lp?.height = d.height
        this.window?.attributes = lp
    }
}
