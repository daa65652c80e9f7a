/*
 * Builds a dialog that asks for a new unit name and passes the trimmed, non-empty name to
 * listener. The AlertDialog is created on the first show and reused after that, and dismiss and
 * cancel act on it only while it is showing. The cancel callback runs when the shown dialog is
 * canceled, or straight from cancel() when nothing is showing.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.simple_order.R

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class SimpleUnitBaseDialog(context: Context,public val listener:((newUnitName:String)->Unit)? = null) : AlertDialog.Builder(context),
    View.OnClickListener,LayoutContainer {

    private var alertDialog: AlertDialog? = null
    //取消的监听
    private var onCancelListener:(()->Unit)?= null
    private val mView: View = View.inflate(context, R.layout.dialog_simple_unit_base,null)

    /**
     * Synthetic view lookups resolve against the inflated mView.
     */
    override val containerView: View?
        get() = mView

    init {
        setView(mView)

        mView.findViewById<ImageView>(R.id.clean_new_unit).setOnClickListener {
            mView.findViewById<EditText>(R.id.et_new_unit_name).setText("")
        }
        // The clear icon is hidden while the field is empty or null and shown once it has text.
        mView.findViewById<EditText>(R.id.et_new_unit_name).addTextChangedListener(object:SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                try {
                    if(s?.isEmpty()!=false){
                        mView.findViewById<ImageView>(R.id.clean_new_unit)?.visibility =View.GONE
                    }else{
                        mView.findViewById<ImageView>(R.id.clean_new_unit)?.visibility =View.VISIBLE
                    }
                }catch (e:Exception){

                }

            }
        })
        mView.findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.btn_ok).setOnClickListener(this)
    }

    /**
     * Returns this so the call can be chained with setOnCancelListener and show.
     */
    fun isCancelable(isCancelable:Boolean):com.talderia.simple_order.view.SimpleUnitBaseDialog{
        setCancelable(isCancelable)
        return this
    }

    fun dismiss(){
        if(alertDialog!=null&&alertDialog?.isShowing==true){
            alertDialog?.dismiss()
        }
    }
    fun cancel(){
        if(alertDialog!=null&&alertDialog?.isShowing==true){
            alertDialog?.cancel()
        }else{
            // When no dialog is showing, the callback is called directly, so callers get it even
            // before the first show.
            onCancelListener?.invoke()
        }
    }

    /**
     * 设置监听
     */
    fun setOnCancelListener(l:()->Unit):com.talderia.simple_order.view.SimpleUnitBaseDialog {
        this.onCancelListener = l
        return this
    }

    override fun show(): AlertDialog {
        if(alertDialog==null){
            alertDialog = create()
            // The listener is attached once, when the dialog is created, but it reads
            // onCancelListener at cancel time, so a callback set later still runs.
            alertDialog?.setOnCancelListener {
                onCancelListener?.invoke()
            }
        }
        if(alertDialog?.isShowing!=true){
            alertDialog?.show()
        }
        // The background is set to transparent again after every show call.
        alertDialog?.window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        return alertDialog!!
    }

    override fun onClick(v: View) {
        //隐藏虚拟键盘
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(alertDialog?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        when(v.id){
            R.id.btn_ok->{
                val newUnitName = mView.findViewById<EditText>(R.id.et_new_unit_name).text.toString().trim()
                // A blank or whitespace-only name shows a toast and keeps the dialog open;
                // otherwise the listener gets the name and the dialog closes.
                if(newUnitName.isEmpty()){
                    ToastUtils.showToast("请输入单位名")
                    return
                }

                listener?.invoke(newUnitName)
                dismiss()
            }
            R.id.btn_left->{
                // The left button only dismisses, and a dismiss does not fire the cancel callback.
                dismiss()
            }
        }
    }

}
