/*
 * Shows a dialog listing printers, lets the user tick devices and hands the choice to a caller
 * callback. The builder inflates its own layout, and setListData fills the adapter; ticking a row
 * flips isDefault on that BindPrintData in place, so the adapter items themselves hold the
 * selection. On confirm the ticked items go through PrintWifiUtils.getAutoPrintSet, and its
 * result, the Wi‑Fi device ids when needed and the ticked list reach btnListener. The AlertDialog
 * is created lazily in show, so dismiss and cancel do nothing until show has run.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ChosePrinterListDialog(context: Context,
                             billType: Int,
                             btnListener: ((AutoPrintSet, ArrayList<String>?, List<BindPrintData>) -> Unit)?,
                             refreshListener: (() -> Unit)?,
                             private val ignoreBillTypeFilter: Boolean = false,
                             private val onCancelListener: (() -> Unit)? = null
) : AlertDialog.Builder(context), LayoutContainer {
    /**
     * Built once by show and reused; while null, dismiss and cancel are no-ops.
     */
    private var alertDialog: AlertDialog? = null
    var coreSimpleListAdapter: ChosePrinterListAdapter? = null
    /**
     * Inflated with no parent at construction; it is both the dialog body and the LayoutContainer
     * root.
     */
    override val containerView: View = View.inflate(context, R.layout.print_dialog_printer_chose, null)

    init {
        // Must run before show calls create, or the dialog would be built without this content.
        this.setView(this.containerView)
        initRecycler()

        this.containerView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            onCancelListener?.invoke()
            dismiss()
        }
        this.containerView.findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Selection is read back from the isDefault flags that the row handlers flip.
            val list = this.coreSimpleListAdapter?.data?.filter { it.isDefault == true }
            // Null when there is no adapter, empty when nothing is ticked; both stop here with a
            // toast.
            if (list.isNullOrEmpty()) {
                ToastUtils.showToast("请选择设备")
                return@setOnClickListener
            }

            // The returned wrapper's autoPrintSet decides below whether Wi‑Fi ids are gathered.
            val autoPrintSet = PrintWifiUtils.getAutoPrintSet(billType, list as ArrayList<BindPrintData>, ignoreBillTypeFilter)

            // Ids are collected only when a default Wi‑Fi printer is reported, otherwise null is
            // passed; e.g. three ticked rows, two of the Wi‑Fi connect type, give a two-id list.
            val rcm: ArrayList<String>?
            if (autoPrintSet.autoPrintSet.hasWifiDef) {
                rcm = arrayListOf()
                for (data in list) {
                    if (data.connectType == Constants.PRINTER_CONNECT_TYPE_WIFI && data.isDefault == true) {
                        rcm.add(data.printDeviceId)
                    }
                }
            } else {
                rcm = null
            }

            // The dialog closes only after the listener returns.
            btnListener?.invoke(autoPrintSet.autoPrintSet, rcm, list)
            dismiss()

        }

        this.containerView.findViewById<TextView>(R.id.tv_refresh).setOnClickListener {
            refreshListener?.invoke()
        }

    }

    /**
     * Returns the builder for chaining; the items passed in are the ones whose isDefault gets
     * mutated.
     */
    fun setListData(data: List<BindPrintData>?): ChosePrinterListDialog {
        this.coreSimpleListAdapter?.setNewData(data)
        return this
    }

    private fun initRecycler() {
        this.coreSimpleListAdapter = ChosePrinterListAdapter(R.layout.item_chose_printer)
        this.containerView.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        this.containerView.findViewById<RecyclerView>(R.id.rv_list).adapter = this.coreSimpleListAdapter
    }

    fun dismiss() {
        this.alertDialog?.takeIf { it.isShowing }?.run { this.dismiss() }
    }

    fun cancel() {
        this.alertDialog?.takeIf { it.isShowing }?.run { this.cancel() }
    }

    /**
     * Repeat calls reuse one dialog and never show it twice, but the transparent background is
     * reapplied each time.
     */
    override fun show(): AlertDialog {
        if (this.alertDialog == null) {
            this.alertDialog = create()
        }
        this.alertDialog?.takeIf { !it.isShowing }?.run { this.show() }
        this.alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return this.alertDialog as AlertDialog
    }

    class ChosePrinterListAdapter(layoutResId: Int) : BaseQuickAdapter<BindPrintData, BaseViewHolder>(layoutResId) {


        override fun convert(baseViewHolder: BaseViewHolder, item: BindPrintData) {

            val clView = baseViewHolder.getView<ConstraintLayout>(R.id.cl_view)
            val cbLeft = baseViewHolder.getView<CheckBox>(R.id.cb_left)

            // connectType 1 selects a single device, others allow multiple
            cbLeft.setButtonDrawable(
                if (item.connectType == 1) R.drawable.selector_checked_single_blue_gray
                else R.drawable.selector_checked_multiple_blue_gray
            )

            // A null isDefault is shown as unticked.
            cbLeft.isChecked = item.isDefault ?: false
            cbLeft.text = item.printDeviceName
            // The divider is hidden only on the last row.
            baseViewHolder.setVisible(R.id.line, baseViewHolder.layoutPosition != data.size - 1)

            // setGone shows the remark view only for a non-empty remark, displayed in brackets,
            // e.g. "Bar" becomes "( Bar )".
            baseViewHolder.setGone(R.id.tv_remark, item.remark.isNullOrEmpty().not())
            if (item.remark.isNullOrEmpty()) {
                baseViewHolder.setText(R.id.tv_remark, "")
            } else {
                baseViewHolder.setText(R.id.tv_remark, "( ${item.remark} )")
            }

            // A recycled row still has its old listener when isChecked is set above; the isPressed
            // check ignores such programmatic changes and reacts only to touches.
            cbLeft.setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    //这里会触发多次，写bug注意
                    dealOtherCb(item)

                    // For connectType 1 all such rows are cleared first, so ticking B unticks A;
                    // other rows toggle on their own.
                    item.isDefault = isChecked
                    // A full refresh is needed because other rows may have changed too.
                    notifyDataSetChanged()
                }
            }

            // Tapping anywhere on the row toggles it the same way as the checkbox.
            clView.setOnClickListener {
                val checked = item.isDefault ?: false
                dealOtherCb(item)
                item.isDefault = !checked
                notifyDataSetChanged()
            }

        }

        /**
         * Clears only connectType 1 rows, and only when the tapped item is one; unticking a ticked
         * one leaves none of them ticked.
         */
        private fun dealOtherCb(item: BindPrintData) {
            //单选，先全部设置成false
            if (item.connectType == 1) {
                data.filter { it.connectType == 1 }.forEach {
                    it.isDefault = false
                }
            }
        }
    }

}
