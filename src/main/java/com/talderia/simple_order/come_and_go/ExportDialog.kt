/*
 * Builds a full-screen export dialog where the user picks a statement type, PDF or Excel output,
 * two checkbox options and a set of shops, then passes those choices to a callback. showDialog
 * inflates the layout, shows or hides the content options by personType, shows the window, and
 * only then binds the shop list and listeners. The radio choices are kept in the type and isPdf
 * fields. Shop picks are written straight onto the shared ShopBean objects by the adapter, and
 * confirm reads them back from those same objects.
 */
package com.talderia.simple_order.come_and_go

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ShopBean
import com.talderia.simple_order.R

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ExportDialog(context: Context, shops: MutableList<ShopBean>,  personType: Int) : AlertDialog(context) {
    private val mContext: Context = context
    /**
     * 0 means no statement type chosen yet; the radio listener sets 1, 2 or 3, and confirm refuses
     * to proceed while it is 0.
     */
    private var type = 0
    /**
     * Stays false, meaning Excel, until a check event for rb_pdf arrives.
     */
    private var isPdf = false
    private var isRemark = false
    var shops: MutableList<ShopBean>

    var  personType = 0
    init {
        this.shops = shops
        this.personType = personType
    }

    @SuppressLint("InflateParams")
    fun showDialog(listener: (Int, Boolean, Boolean, Boolean, ArrayList<String>) -> Unit) {
        val inflate = View.inflate(mContext, R.layout.dialog_export, null)
        // With personType 2 the hidden checkboxes are still read on confirm, so they pass whatever
        // checked state the layout gives them.
        if (personType==2){
            inflate.findViewById<View>(R.id.tv_export_content_title)?.visibility = View.GONE
            inflate.findViewById<View>(R.id.checkbox)?.visibility = View.GONE
            inflate.findViewById<View>(R.id.addressCheckbox)?.visibility = View.GONE
            inflate.findViewById<View>(R.id.rv_list)?.visibility = View.GONE
        }else{
            inflate.findViewById<View>(R.id.tv_export_content_title)?.visibility = View.VISIBLE
            inflate.findViewById<View>(R.id.checkbox)?.visibility = View.VISIBLE
            inflate.findViewById<View>(R.id.addressCheckbox)?.visibility = View.VISIBLE
            inflate.findViewById<View>(R.id.rv_list)?.visibility = View.VISIBLE
        }
        setView(inflate)
        setCancelable(true)
        window?.setBackgroundDrawable(ColorDrawable(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_00000000)))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // AlertDialog installs the set view only when shown, so the findViewById calls below would
        // return null before show() and hit the !! operators.
        show()
        initRecycler(shops)
        findViewById<RadioGroup>(R.id.radio)!!.setOnCheckedChangeListener { _, checkId ->
            run {
                when (checkId) {
                    R.id.rb_batch -> type = 1
                    R.id.rb_detail -> type = 2
                    R.id.rb_detail_summary -> type = 3
                }
            }
        }
        findViewById<RadioGroup>(R.id.radio_type)!!.setOnCheckedChangeListener { _, checkId ->
            run {
                when (checkId) {
                    R.id.rb_pdf -> isPdf = true
                    R.id.rb_excel -> isPdf = false
                }
            }
        }
        findViewById<TextView>(R.id.btn_cancel)!!.setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btn_confirm)!!.setOnClickListener {
            // Only the statement type is required; the format needs no check because isPdf already
            // has a default.
            if (type == 0) {
                ToastUtils.showToast("请选择对账单类型")
                return@setOnClickListener
            }
            // Collects ids of shops checked in the list; a checked shop with a null id adds an
            // empty string, and no checked shops gives an empty list.
            val list = ArrayList<String>()
            for (shopBean in shops) {
                if (shopBean.isChecked == true) {
                    list.add(shopBean.id ?: "")
                }
            }
            // Arguments go in this order: statement type, isPdf, checkbox state, addressCheckbox
            // state, then the shop ids.
            listener.invoke(type, isPdf, findViewById<CheckBox>(R.id.checkbox)!!.isChecked, findViewById<CheckBox>(R.id.addressCheckbox)!!.isChecked, list)
            dismiss()
        }
    }

    private fun initRecycler(shops: MutableList<ShopBean>) {
        findViewById<RecyclerView>(R.id.rv_list)!!.layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        findViewById<RecyclerView>(R.id.rv_list)!!.adapter = ShopListAdapter(shops)
    }

    class ShopListAdapter(shops: MutableList<ShopBean>) : BaseQuickAdapter<ShopBean, BaseViewHolder>(R.layout.item_checkbox, shops) {
        override fun convert(baseViewHolder: BaseViewHolder, item: ShopBean) {
            val checkBox = baseViewHolder.getView<CheckBox>(R.id.cb_select)
            checkBox.text = item.storeName + "收款账号/联系信息"
            checkBox.isChecked = item.isChecked == true
            // A recycled holder still carries the previous row's listener when isChecked is set
            // above, so the isPressed guard keeps that programmatic change from writing into
            // another ShopBean; only taps update the bean.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->  if (buttonView.isPressed) item.isChecked = isChecked }
        }
    }
}
