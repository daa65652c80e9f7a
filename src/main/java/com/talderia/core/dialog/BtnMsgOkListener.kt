package com.talderia.core.dialog

/**
 * PSMsgDialog's two-button callback: btn_ok reports onBtnOkClick, btn_left onBtnCancelClick.
 */
fun interface BtnMsgOkListener {
    fun onBtnOkClick()

    fun onBtnCancelClick() {}
}
