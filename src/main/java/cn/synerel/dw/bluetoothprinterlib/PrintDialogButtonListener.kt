/*
 * Maps dialog button clicks to actions by type. For type 1, the listener gets the choice: OK
 * passes false and cancel passes true. For types 2 to 5, cancel does nothing and OK opens the
 * bind-print screen in simple-order mode, otherwise the print manager. Any other type does
 * nothing.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager

/**
 * 执行打印操作时的，弹窗的按钮回调
 *
 * @param type 打印参数Type
 * @param listener 对话按钮点击回调
 */
class PrintDialogButtonListener constructor(
    private val type: Int,
    private val listener: ((Boolean) -> Unit)?,
) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        when (type) {
            1 -> listener?.invoke(false)
            2, 3, 4, 5 -> {
                if (MUserManager.isSimpleOrder()) {
                    JumpUtil.jumpBindPrintActivity()
                } else {
                    JumpUtil.jumpPrintManager()
                }
            }
        }
    }
    
    override fun onBtnCancelClick() {
        when (type) {
            1 -> listener?.invoke(true)
        }
    }
}
