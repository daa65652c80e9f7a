/*
 * Shows an update message that the user can only close with the confirm or cancel button. Each
 * button calls its callback and then dismisses the dialog. The message comes from the "msg"
 * argument, with newlines turned into <br> before the HTML is parsed. The window is centered,
 * full-screen and transparent-backed. setMsg shows a dialog that already exists again, and show
 * ignores any exception thrown while showing.
 */
package com.talderia.core.update

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

class UpdateMsgDialogFragment : DialogFragment() {

    /**
     * The callback is not stored in the arguments, so a recreated fragment has none until
     * setConfirm is called again.
     */
    private var callback: UpdateMsgCallback? = null

    fun setConfirm(callback: UpdateMsgCallback) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_message_updata, null)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        val tv_content = view.findViewById<TextView>(R.id.tv_msg)
        val btn_ok = view.findViewById<TextView>(R.id.btn_ok)
        val btn_cancel = view.findViewById<TextView>(R.id.btn_cancel)
        tv_title.text = ("升级提示")

        // Back presses and outside touches can't close the dialog, so only the two buttons do.
        setCancelable(false)
        val arguments = arguments
        if (arguments != null) {
            val str = arguments.getString("msg")
            tv_content.text = Html.fromHtml(str?.replace("\n", "<br>"))
        }
        // The callback runs before dismiss, so it acts while the dialog is still attached.
        btn_ok.setOnClickListener {
            callback?.confirm()
            dismiss()
        }
        btn_cancel.setOnClickListener {
            callback?.cancel()
            dismiss()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        window?.setGravity(Gravity.CENTER)
        window?.setBackgroundDrawable(
            UIUtils.getDrawable(
                GlobalApplication.getContext(),
                R.drawable.transparent
            )
        )
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setMsg() {
        // This does nothing if the Dialog hasn't been created yet or is already showing.
        if (dialog != null && !dialog!!.isShowing) {
            dialog!!.show()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Any exception from super.show is swallowed. showNow is not overridden and still throws.
        try {
            super.show(manager, tag)
        } catch (ignored: Exception) {
        }
    }

    interface UpdateMsgCallback {
        fun confirm()
        fun cancel()
    }
}
