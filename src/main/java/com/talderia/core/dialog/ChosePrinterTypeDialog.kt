/*
 * Builds a printer-type picker on top of AlertDialog.Builder, with seven radio buttons filled from
 * printerTypes. The constructor sets labels and visibility, preselects the first entry marked
 * default, and attaches checked-change handlers that keep one choice in checkPosition and
 * checkView. The dialog is created on the first show() and reused after that. Pressing OK with a
 * choice passes its index to the listener and closes the dialog, while pressing OK with no choice
 * shows a toast and leaves it open.
 */
package com.talderia.core.dialog

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog

import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.R
import com.talderia.core.data.PrintTypeDatas
import com.talderia.core.utils.HtmlUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.dialog_printer_type_chose.*

@ContainerOptions(CacheImplementation.SPARSE_ARRAY)
class ChosePrinterTypeDialog(context: Context,private val printerTypes:List<PrintTypeDatas>,private val listener: (Int)-> Unit) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {
    private val mView: View = View.inflate(context, R.layout.dialog_printer_type_chose, null)
    private var alertDialog: AlertDialog? = null
    var isShowOther = false //是否是显示其他品牌的
    var checkPosition:Int? = null
    var checkView:RadioButton? = null

    init {
        setView(mView)
        btn_left.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        tv_show_other?.setOnClickListener(this)
        // Labels and preselection are applied before the checked-change listeners are attached, so
        // this initial checking never reaches them.
        setViewText(rb_1,rb_2,rb_3,rb_4,rb_5,rb_6,rb_7)
        setViewCheckedChange(rb_1, rb_2, rb_3, rb_4,rb_5,rb_6,rb_7)
        // indexOfFirst returns -1 when no entry is default, and that is turned into null so OK
        // asks for a choice. With defaults at indexes 2 and 4, the result is 2.
        checkPosition = printerTypes.indexOfFirst { it.isDefault==true }.let { if(it<0) null else it  }
        // getOrNull yields null for the -1 fallback or for any index past the seventh button.
        checkView = listOf(rb_1,rb_2,rb_3,rb_4,rb_5,rb_6,rb_7).getOrNull(checkPosition?:-1)
        tv_show_other.visibility = View.GONE
    }

    // Unchecks every given button except checkView, so at most one button stays checked.
    fun cancelOtherClick(vararg views:RadioButton){
        views.forEach {
            if(it!=checkView&&it.isChecked){
               it.isChecked = false
            }
        }
    }
    fun setViewCheckedChange(vararg views : RadioButton){
         views.forEach { radioButton ->
             radioButton.setOnCheckedChangeListener { it, b ->
                    if (!it.isPressed) return@setOnCheckedChangeListener
                 // Only pressed changes get here, so the programmatic unchecking in
                 // cancelOtherClick returns early and cannot clear the new choice through the else
                 // branch.
                 if(b){
                     checkView = radioButton
                     cancelOtherClick(rb_1,rb_2,rb_3,rb_4,rb_5,rb_6,rb_7)
                     checkPosition = when(it){
                         rb_1->0
                         rb_2->1
                         rb_3->2
                         rb_4->3
                         rb_5->4
                         rb_6->5
                         rb_7->6
                         else->null
                     }
                 }else{
                     // A press that unchecks the current button leaves nothing selected, and OK
                     // will then ask for a choice.
                     checkPosition = null
                     checkView= null
                 }
             }
         }
    }

    fun setViewText(vararg views : RadioButton){
        val printerPosition = printerTypes.indexOfFirst { it.isDefault==true }
        var index = 0
       views.forEach {
           // Zero-padded sort number, for example index 0 gives "01" and index 6 gives "07".
           val indexStr = "0${index+1}"
           // With three printer types, rb_4 to rb_7 are hidden and unchecked.
           if(index<printerTypes.size){
               it.visibility = View.VISIBLE
               it.text = getTabText(indexStr,index)
               it.isChecked = printerPosition==index
           }else{
               it.visibility = View.GONE
               it.isChecked =false
           }
           index++
       }
    }

    fun getTabText(sort:String,position:Int): Spanned {

        // The label is the formatted sort number, an ideographic space, then the type name.
        return Html.fromHtml(
            HtmlUtils.formatAssist(sort) + " \u3000 " + this.printerTypes[position].name
        )
    }

    fun cancel() {
        if (alertDialog != null && isShow()) run {
            alertDialog?.cancel()
        }
    }

    //当前是否是对话框显示状态
    fun isShow(): Boolean {
        // alertDialog is null before the first show(), and that case counts as not showing.
        return run {
            alertDialog?.isShowing
        } ?: false
    }

    //显示对话框
    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
        }

        // Showing is skipped when the dialog is already visible, but the settings below are
        // reapplied on every call.
        if (!isShow()) alertDialog?.show()

        alertDialog?.setCanceledOnTouchOutside(false)
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog as AlertDialog
    }

    override val containerView: View?
        get() = mView

    override fun onClick(v: View) {
        if(v.id==R.id.tv_show_other){
            isShowOther = !isShowOther
            if (isShowOther) {
                tv_show_other.text = "收起"
                ViewUtil.setRightDraw(tv_show_other, R.mipmap.ic_gray_up, 10)
            } else {
                tv_show_other.text = "其他品牌"
                ViewUtil.setRightDraw(tv_show_other, R.mipmap.ic_gray_down, 10)
            }
            MpsUtils.setVisibility(if (isShowOther) View.VISIBLE else View.GONE, tv_other, ll_other)
            return
        }

        if(v.id==R.id.btn_ok){
            when(checkPosition){
                null -> {
                    ToastUtils.showToast("请选择")
                    return
                }
               else -> {
                   listener(checkPosition?:0)
               }
            }
        }
        // Reached from the left button and after a successful OK, but not after OK with nothing
        // selected.
        cancel()
    }
}
